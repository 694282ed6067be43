/*
 * Plain holder for one account row: id, name, type, description and balance, with setters that do
 * no checks.
 */
package net.ixtano.hibalance.cn.dao;

/**
 * 账户
 */
public class AccountDto {

	private long id;
	private String name;
	private AccountType type;
	private String desc;
	private double value;

	public AccountDto() {
	}

	/**
	 * The tests pass id 0 for a new account to saveAccount and then use the id it returns to find
	 * it again.
	 */
	public AccountDto(long id, String name, AccountType type, String desc, double value) {
		this.id = id;
		this.name = name;
		this.type = type;
		this.desc = desc;
		this.value = value;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public AccountType getType() {
		return type;
	}

	public void setType(AccountType type) {
		this.type = type;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}
}
