package net.ixtano.hibalance.cn.dao;

/**
 * 货币: the type of ItemDto.getCurrency(); items carry none yet, so export writes an empty column.
 */
public class CurrencyDto {

	private String name;

	public String getName() {
		return name;
	}
}
