package net.ixtano.hibalance.cn.dao;

/**
 * One row of the item table: a record (status 1), a template (status 2), or, in a backup file, a
 * tag (status 3) or an account (status 4).
 */
public class ItemDto {

	private long id;
	private String name;
	/** 1:收入 2:支出 3:预算 */
	private int type;
	private int status;
	private double fee;
	private long time;
	private int frequency;
	private TagDto tag;
	private AccountDto account;
	private CurrencyDto currency;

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

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public double getFee() {
		return fee;
	}

	public void setFee(double fee) {
		this.fee = fee;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getFrequency() {
		return frequency;
	}

	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}

	public TagDto getTag() {
		return tag;
	}

	public void setTag(TagDto tag) {
		this.tag = tag;
	}

	public AccountDto getAccount() {
		return account;
	}

	public void setAccount(AccountDto account) {
		this.account = account;
	}

	public CurrencyDto getCurrency() {
		return currency;
	}
}
