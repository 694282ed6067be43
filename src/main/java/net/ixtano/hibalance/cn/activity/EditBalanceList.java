/*
 * Lets the user review a batch of parsed entries before storing them. fillBalanceList turns the
 * intent's "ITEMS" strings, "TIME" and "TYPE" into row maps in the inherited balanceList, then
 * hands the list to processBalanceList. When the "smart_tag" preference is on, it also guesses
 * each row's tag and account from stored data. Tapping a row opens a dialog whose two spinners
 * write the chosen account and tag back into that row's map; the context menu deletes a row or
 * saves it as a template. Save persists every row through saveItems and closes; the other button
 * closes without storing.
 */
package net.ixtano.hibalance.cn.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ixtano.hibalance.cn.R;
import net.ixtano.hibalance.cn.dao.AccountDto;
import net.ixtano.hibalance.cn.dao.TagDto;
import net.ixtano.hibalance.cn.util.Constants;
import net.ixtano.hibalance.cn.util.Util;

public class EditBalanceList extends BalanceList{

	private static final String LOG_TAG = "EditBalanceList";
	
	/**
	 * Written by the dialog spinners and read by its OK button; as fields they keep their values
	 * from one dialog to the next.
	 */
	private TagDto selectedTagDto;
	private AccountDto selectedAccountDto;
	
	@Override
	protected void initialSubActivityViews(){
		// Save and Back go to positions 0 and 1 of the inherited bottom layout, each with weight
		// 1, so they split the width evenly.
		Button saveBtn = new Button(this);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				// Stores the whole list as edited, including rows whose tag or account was changed
				// in the dialog.
				daoHelper.saveItems(balanceList);
				Toast.makeText(EditBalanceList.this, getString(R.string.save_success), Toast.LENGTH_SHORT).show();
				
				finish();
			}
		});
		
		saveBtn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1));
		saveBtn.setText(getString(R.string.save));
		buttomLayout.addView(saveBtn, 0);
		
		Button backBtn = new Button(this);
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				finish();
			}
		});
		
		backBtn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1));
		backBtn.setText(getString(R.string.cancel));
		buttomLayout.addView(backBtn, 1);
	}
	
	@Override
	protected void fillBalanceList(){
		Bundle bundle = getIntent().getExtras();
		// Each item is split on colons; the first field is the name and the second the amount, so
		// "coffee:12.5" gives ITEM "coffee" and FEE 12.5.
		final String[] items = bundle.getStringArray("ITEMS");
		
		// The same date, formatted time and type are copied into every row.
		final long dateInt = bundle.getLong("TIME");
		final Date date = new Date(dateInt);
		final String time = timeSdf.format(date);
		final int type = bundle.getInt("TYPE");

		final String message = getString(R.string.edit_info, Util.getTypeName(this, type));
		setTitle(message);
		boolean isIdentified = false;
		// Rows get ids -1, -2, -3 in the order the items arrive: distinct, and matching no stored
		// record, so "add tag to all" updates none.
		long index = -1;
		for(String aitem : items){
			String[] itemColumns = aitem.split(":");
			
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("ID", index--);
			item.put("ITEM", itemColumns[0]);
			// An amount that does not parse, such as "1.2.3", gives 0.0, as in SmartList.
			double fee = 0.0;
			try {
				fee = Double.parseDouble(itemColumns[1]);
			} catch (NumberFormatException e) {
			}
			item.put("FEE", fee);
			
			
			TagDto tagDto = null;
			// Read inside the loop, but it yields the same value for every item; it defaults to
			// on.
			boolean useSmartTag = prefs.getBoolean("smart_tag", true);
			if(useSmartTag){
				// An exact match on the item wins; only when none exists are all tags scanned for
				// a keyword contained in the name.
				tagDto = daoHelper.queryTagByItem(itemColumns[0]);
				
				if(tagDto == null){
					List<TagDto> tags = daoHelper.queryAllTags();
					tagDto = findByKeywords(tags, itemColumns[0]);
				}
			}
			
			if(tagDto == null){
				// Tag id 0 with the no-tag label matches the "no tag" entry that the edit dialog
				// puts at position 0.
				item.put("TAG_ID_LONG", 0l);
				item.put("TAG", getString(R.string.no_tag_now));
			}else{
				isIdentified = true;
				item.put("TAG_ID_LONG", tagDto.getId());
				item.put("TAG", tagDto.getTagName());
			}
			AccountDto accountDto = null;
			if(useSmartTag){
				accountDto = daoHelper.queryAccountByItem(itemColumns[0]);
			}
			if(accountDto == null){
				// Without a learned account the row falls back to findFirstAccount, whose result
				// is dereferenced below, so at least one account must exist.
				accountDto = daoHelper.findFirstAccount();
			}else{
				isIdentified = true;
			}
			
			item.put("ACCOUNT", accountDto.getName());
			item.put("ACCOUNT_ID", accountDto.getId());
			
			item.put("DATE", time);
			item.put("DATE_INT", dateInt);
			item.put("TYPE_INT", type);
			item.put("TYPE", Util.getTypeName(this, type));
			
			balanceList.add(item);
		}
		
		// One toast for the whole batch, shown if any row got its tag or account from the smart
		// lookups.
		if(isIdentified){
			Toast.makeText(getApplicationContext(), getString(R.string.account_or_tag_is_recognized), Toast.LENGTH_SHORT).show();
		}
		
		processBalanceList();
	}
	
	/**
	 * Returns the first tag, in list order, that has a keyword occurring anywhere in the item
	 * name, or null. With keywords "tea,coffee" and item "iced coffee", "tea" fails, "coffee"
	 * matches, and that tag is returned.
	 */
	private TagDto findByKeywords(List<TagDto> tags, String item){
		TagDto tagDto = null;
		if(tags != null && tags.size() > 0){
			for(TagDto atag : tags){
				if(atag.getKeywords() != null && ! atag.getKeywords().trim().equals("")){
					String[] keywords = atag.getKeywords().split(",");
					// Fall back to full-width commas as separator
					if(keywords == null || keywords.length <= 1){
						keywords = atag.getKeywords().split("，");
					}
					
					if(keywords != null && keywords.length > 0){
						for(String aKeyword : keywords){
							// Blank pieces, as from "a,,b", are skipped, since an empty keyword
							// would be contained in every item.
							if(! aKeyword.trim().equals("")){
								if(item.contains(aKeyword.trim())){
									tagDto = atag;
									break;
								}
							}
						}
					}
				}
				
				if(tagDto != null){
					break;
				}
			}
		}
		
		return tagDto;
	}
	
	
	@Override
    public boolean onContextItemSelected(MenuItem item){
    	// Both actions use the row position from the menu info, and the list view is refreshed
    	// afterwards in either case.
    	if(item.getItemId() == Constants.CONTEXT_MENU_DELETE){
    		balanceList.remove(Util.getSelectedPosition(item));
    	}else if(item.getItemId() == Constants.CONTEXT_MENU_SAVE_AS_TEMPLATE){
    		Map<String, Object> selectedItem = balanceList.get(Util.getSelectedPosition(item));
    		daoHelper.saveTemplate(selectedItem);
    	}
    	updateListView();
    	return super.onContextItemSelected(item);
    }
    
    /**
     * Label for the row update menu entry; here it offers changing the tag.
     */
    protected String getUpdateMenuLabel(){
    	return getString(R.string.modify_tag);
    }
    
    protected AdapterView.OnItemClickListener getOnItemClickListener(){
    	return new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) {
        		final Map<String, Object> item = balanceList.get(position);
        		// The tag spinner lists only the tags queried for this row's type id.
        		final int typeId = (Integer)item.get("TYPE_INT");
        		
        		final List<AccountDto> accountList = daoHelper.queryAllAccount(true);
        		final List<TagDto> tagList = daoHelper.queryTags(typeId);
        		// The "no tag" entry takes position 0 with id 0, shifting the real tags down by
        		// one in the spinner.
        		tagList.add(0, new TagDto(0, getString(R.string.no_tag_now)));
        		
        		final String[] accountNames = Util.getAccountNames(accountList);
        		final String[] tagNames = Util.getTagNames(tagList);
        		
        		LayoutInflater factory = LayoutInflater.from(EditBalanceList.this);
        		View additionInfoDiv = factory.inflate(R.layout.addition_info_dialog, null);
        		Spinner accountSpinner = (Spinner)additionInfoDiv.findViewById(R.id.account_spinner);
        		Spinner tagSpinner = (Spinner)additionInfoDiv.findViewById(R.id.tag_spinner);
        		
        		ArrayAdapter<String> adapter = Util.getArrayAdapter(EditBalanceList.this, accountNames);
        		accountSpinner.setAdapter(adapter);
        		accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int position2, long id) {
						// The id is used as an index into accountList here and into tagList below,
						// so the adapter's item id must equal its position.
						selectedAccountDto = accountList.get((int)id);
					}

					public void onNothingSelected(AdapterView<?> arg0) {
						
					}
				});
        		
        		adapter = Util.getArrayAdapter(EditBalanceList.this, tagNames);
        		tagSpinner.setAdapter(adapter);
        		tagSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int position2, long id) {
						selectedTagDto = tagList.get((int)id);
					}

					public void onNothingSelected(AdapterView<?> arg0) {
						
					}
				});
        		
        		// Preselects the row's current account and tag by name; a row without a tag
        		// carries the same label as the no-tag entry added at position 0.
        		accountSpinner.setSelection(Util.getIndex(accountNames, (String)item.get("ACCOUNT")));
        		tagSpinner.setSelection(Util.getIndex(tagNames, (String)item.get("TAG")));
        		
        		new AlertDialog.Builder(EditBalanceList.this)
        		.setView(additionInfoDiv)
        		.setTitle(getString(R.string.select_account_tag))
        		.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface arg0, int arg1) {
						// Both selections must be set; otherwise the row is left unchanged and a
						// toast explains why.
						if(selectedAccountDto != null && selectedTagDto != null){
							item.put("ACCOUNT_ID", selectedAccountDto.getId());
							item.put("TAG_ID_LONG", selectedTagDto.getId());
							item.put("ACCOUNT", selectedAccountDto.getName());
							item.put("TAG", selectedTagDto.getTagName());
							
							// The row map is changed in place, so only the view needs refreshing.
							updateListView();
						}else{
							Toast.makeText(getApplicationContext(), getString(R.string.no_account_tag_selected), Toast.LENGTH_SHORT).show();
						}
					}
				}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				}).create().show();
        		
        	}
        };
    }
}
