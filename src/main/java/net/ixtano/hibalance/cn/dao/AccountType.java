/*
 * Defines seven fixed account kinds as shared static instances, each with a numeric id and a flag
 * marking the cash-flow kinds, and takes their display names from a string array resource.
 * Building one instance with a Context loads the names for all kinds, and lookups by id or name
 * scan the fixed list.
 */
package net.ixtano.hibalance.cn.dao;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.ixtano.hibalance.cn.R;

public class AccountType {

	private static String[] accountTypeNames;
	
	public AccountType(Context context){
		// Fills the static array shared by every instance, so getName and get(String) work only
		// after at least one such construction.
		accountTypeNames = context.getResources().getStringArray(R.array.entries_account_type);
	}
	
	private AccountType(int id, boolean isFlow){
		this.id = id;
		this.isFlow = isFlow;
	}
	
	public static AccountType cash = new AccountType(1, true);
	public static AccountType bank = new AccountType(2, true);
	public static AccountType creditCard = new AccountType(3, true);
	public static AccountType lend = new AccountType(4, false);
	public static AccountType borrow = new AccountType(5, false);
	public static AccountType financing = new AccountType(6, false);
	public static AccountType other = new AccountType(7, false);
	
	public int getId() {
		return id;
	}

	private int id;
	
	public String getName(){
		// Ids start at 1, so creditCard (id 3) reads element 2, and the resource's order must
		// match the ids.
		return accountTypeNames[id - 1];
	}
	
	private boolean isFlow;//是否是现金流类型
	
	public boolean isFlow(){
		return isFlow;
	}
	
	public List<AccountType> getAccountTypes(){
		return Arrays.asList(cash, bank, creditCard, lend, borrow, financing, other);
	}
	
	/**
	 * Keeps cash, bank and creditCard, the three kinds built with isFlow true.
	 */
	public List<AccountType> getFlowAccountTypes(){
		List<AccountType> result = new ArrayList<AccountType>();
		for (AccountType ac : getAccountTypes()){
			if (ac.isFlow())
				result.add(ac);
		}
		return result;
	}
	
	public AccountType get(long id){
		for (AccountType ac : getAccountTypes()){
			if (ac.getId() == id)
				return ac;
		}
		// Unknown ids give null, and so do unknown names below.
		return null;
	}
	
    public AccountType get(String name){
    	List<AccountType> allTypes = getAccountTypes();
    	for(AccountType at : allTypes){
    		if (at.getName().equals(name))
    			return at;
    	}
    	return null;
    }
	
}
