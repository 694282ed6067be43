/*
 * Lets the user create or change a balance record or template. onCreate reads an optional item map
 * and a status from the intent extras. It then fills the type radio group, the account and tag
 * spinners and the text fields, and adds a day row when a real-time record is being edited. The
 * save listener copies those widgets into an ItemDto and either saves or updates it through
 * BalanceDaoHelper. The fields type, date, selectedAccountDto and selectedTagDto are written by
 * the widget listeners and read at save time. loadTags must run after tagSpinner is looked up, and
 * it runs again whenever the type changes.
 */
package net.ixtano.hibalance.cn.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.ixtano.hibalance.cn.R;
import net.ixtano.hibalance.cn.dao.AccountDto;
import net.ixtano.hibalance.cn.dao.BalanceDaoHelper;
import net.ixtano.hibalance.cn.dao.ItemDto;
import net.ixtano.hibalance.cn.dao.TagDto;
import net.ixtano.hibalance.cn.util.Constants;
import net.ixtano.hibalance.cn.util.Util;

public class EditItem extends Activity
{
  private static final String LOG_TAG = "EditItem";

  private EditText itemValueET;
  private EditText itemNameET;
  private Button saveBtn;
  private Button cancelBtn;
  private Button nowButton;
  private Button foreButton;
  private Button backButton;
  private RadioGroup radioGroup;
  private Spinner tagSpinner;

  private BalanceDaoHelper daoHelper;
  /**
   * Time stored with the record; starts at the moment the screen opens, is replaced by the item's
   * DATE_INT when editing, and is then moved by the day buttons and the date picker.
   */
  private Calendar date;
  private SimpleDateFormat sdf;

  private AccountDto selectedAccountDto;
  private TagDto selectedTagDto;
  /**
   * Holds the tag rows in the same order as the tag spinner's names, so a spinner row id indexes
   * it directly; loadTags refills it in place.
   */
  private final List<TagDto> tagList = new ArrayList<TagDto>();

  /**
   * Record status from the STATUS extra; stays at the int default of 0 when the intent has no
   * extras.
   */
  private int status;
  /**
   * Record kind as mapped to the radio buttons: 1 input, 2 output, 3 budget.
   */
  private int type;
  /**
   * Id of the record being edited; left at 0 for a new entry, which the save listener treats as an
   * insert.
   */
  private long itemId;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.item_edit);
    // The date pattern comes from a string resource and is used by showDate for the day label.
    sdf = new SimpleDateFormat(getString(R.string.date_format));
    daoHelper = new BalanceDaoHelper(this);
    date = Calendar.getInstance();
    itemNameET = (EditText) findViewById(R.id.itemName);
    itemValueET = (EditText) findViewById(R.id.itemValue);
    Bundle bundgle = this.getIntent().getExtras();
    HashMap<String, Object> selectedItemMap = null;
    if (bundgle != null)
    {
      // ITEM_MAP is present only when an existing record or template is opened; without it the
      // screen starts a new entry.
      Serializable obj = bundgle.getSerializable("ITEM_MAP");
      if (obj != null)
      {
        selectedItemMap = (HashMap<String, Object>) obj;
      }
      status = bundgle.getInt("STATUS", Constants.ITEM_STATUS_REALTIME);
    }
    if (status == Constants.ITEM_STATUS_REALTIME)
    {
      setTitle(getString(R.string.modify_record));
    }
    else if (status == Constants.ITEM_STATUS_TEMPLATE)
    {
      if (selectedItemMap != null)
      {
        setTitle(getString(R.string.modify_template));
      }
      else
      {
        setTitle(getString(R.string.new_template));
      }
    }
    // A new entry starts as type 2 (output); an edited one keeps its stored TYPE_INT, which must
    // be an Integer.
    type = (selectedItemMap == null) ? 2 : (Integer) selectedItemMap.get("TYPE_INT");
    radioGroup = (RadioGroup) findViewById(R.id.typeRadioGroup);
    if (type == 1)
    {
      radioGroup.check(R.id.inputRadioButton);
    }
    else if (type == 2)
    {
      radioGroup.check(R.id.outputRadioButton);
    }
    else if (type == 3)
    {
      radioGroup.check(R.id.budgetRadioButton);
    }
    radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
    {
      public void onCheckedChanged(RadioGroup group, int checkedId)
      {
        if (checkedId == R.id.inputRadioButton)
        {
          type = 1;
        }
        else if (checkedId == R.id.outputRadioButton)
        {
          type = 2;
        }
        else if (checkedId == R.id.budgetRadioButton)
        {
          type = 3;
        }
        // Tags are filtered by type, so a type change rebuilds tagList and the tag spinner.
        loadTags();
      }
    });
    final List<AccountDto> accountList = daoHelper.queryAllAccount(true);
    String[] accountNames = Util.getAccountNames(accountList);
    Spinner accountSpinner = (Spinner) findViewById(R.id.account_spinner);
    // Looked up before loadTags below, because loadTags sets this spinner's adapter.
    tagSpinner = (Spinner) findViewById(R.id.tag_spinner);
    ArrayAdapter<String> adapter = Util.getArrayAdapter(this, accountNames);
    accountSpinner.setAdapter(adapter);
    accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
      {
        // ArrayAdapter returns the position as the row id, so id indexes accountList. This
        // relies on accountNames being built in the same order as accountList.
        selectedAccountDto = accountList.get((int) id);
      }

      public void onNothingSelected(AdapterView<?> arg0)
      {
      }
    });
    // Fills tagList for the initial type; the returned names are reused below to preselect the
    // stored tag.
    String[] tagNames = loadTags();
    tagSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
      {
        // Same row-id indexing as for accounts; tagList and the spinner names come from the same
        // loadTags call, so they line up.
        selectedTagDto = tagList.get((int) id);
      }

      public void onNothingSelected(AdapterView<?> arg0)
      {
      }
    });
    // When editing, the stored account and tag are selected by matching their names in the arrays
    // the spinners show.
    if (selectedItemMap != null)
    {
      int accountIndex = Util.getIndex(accountNames, (String) selectedItemMap.get("ACCOUNT"));
      accountSpinner.setSelection(accountIndex);
      int tagIndex = Util.getIndex(tagNames, (String) selectedItemMap.get("TAG"));
      tagSpinner.setSelection(tagIndex);
    }
    saveBtn = (Button) findViewById(R.id.saveBtn);
    saveBtn.setOnClickListener(saveBtnOnclickListener());
    cancelBtn = (Button) findViewById(R.id.cancelBtn);
    cancelBtn.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        EditItem.this.finish();
      }
    });
    // Accepts a sign and a decimal point, so amounts can be negative and fractional.
    DigitsKeyListener numericOnlyListener = new DigitsKeyListener(true, true);
    itemValueET.setKeyListener(numericOnlyListener);
    if (selectedItemMap == null)
    {
      // 新增
      itemNameET.setHint(getString(R.string.item_name));
      itemValueET.setHint(getString(R.string.sum));
      setTimeLayoutInvisiable();
    }
    else
    {
      // 更改
      Object timeObj = selectedItemMap.get("DATE_INT");
      // When DATE_INT is absent, date keeps the time the screen was opened.
      if (timeObj != null)
      {
        Long time = (Long) timeObj;
        date.setTime(new Date(time));
      }
      // ID must hold a Long; a positive value makes the save an update.
      itemId = (Long) selectedItemMap.get("ID");
      // Only edited real-time records get the day row; templates hide it.
      if (status == Constants.ITEM_STATUS_REALTIME)
      {
        foreButton = (Button) findViewById(R.id.foreBtn);
        foreButton.setText(">");
        foreButton.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View v)
          {
            // Calendar.add rolls over month and year ends, e.g. January 31 plus one day gives
            // February 1.
            date.add(Calendar.DAY_OF_MONTH, 1);
            showDate();
          }
        });
        nowButton = (Button) findViewById(R.id.nowBtn);
        nowButton.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View v)
          {
            // The picker opens on the current date value; its month is zero-based like
            // Calendar.MONTH, so the values are copied back without adjustment.
            DatePickerDialog dialog = new DatePickerDialog(EditItem.this, new DatePickerDialog.OnDateSetListener()
            {
              public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
              {
                date.set(Calendar.YEAR, year);
                date.set(Calendar.MONTH, monthOfYear);
                date.set(Calendar.DATE, dayOfMonth);
                showDate();
              }
            }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
            dialog.show();
          }
        });
        // Runs only after nowButton is assigned, because showDate writes that button's text.
        showDate();
        backButton = (Button) findViewById(R.id.backBtn);
        backButton.setText("<");
        backButton.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View v)
          {
            date.add(Calendar.DAY_OF_MONTH, -1);
            showDate();
          }
        });

      }
      else
      {
        setTimeLayoutInvisiable();
      }
      itemNameET.setText((String) selectedItemMap.get("ITEM"));
      // String.valueOf shows FEE whatever numeric type the map holds.
      itemValueET.setText(String.valueOf(selectedItemMap.get("FEE")));
    }


  }

  /**
   * Offers the tags of the checked type, after a "no tag" entry at position 0, and returns their
   * names in spinner order.
   */
  private String[] loadTags()
  {
    // Position 0 is always a synthetic no-tag entry with id 0, so the spinner has a row even when
    // the type has no tags.
    tagList.clear();
    tagList.add(new TagDto(0, getString(R.string.no_tag_now)));
    tagList.addAll(daoHelper.queryTags(type));
    String[] tagNames = Util.getTagNames(tagList);
    tagSpinner.setAdapter(Util.getArrayAdapter(this, tagNames));
    return tagNames;
  }

  /**
   * Hides the time row and also shrinks it to 0 by 0 so it leaves no blank gap in the layout.
   */
  private void setTimeLayoutInvisiable()
  {
    LinearLayout timeLayout = (LinearLayout) findViewById(R.id.timeLayout);
    timeLayout.setVisibility(View.INVISIBLE);
    timeLayout.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
  }
  
  /**
   * Builds the save handler: it checks the amount, then the name, and on failure shows a toast and
   * stays on screen; otherwise it fills an ItemDto from the shared fields and widgets, stores it
   * and closes.
   */
  private View.OnClickListener saveBtnOnclickListener()
  {
    return new View.OnClickListener()
    {
      public void onClick(View v)
      {
        ItemDto dto = new ItemDto();
        dto.setId(itemId);
        String feeString = itemValueET.getText().toString();
        String nameString = itemNameET.getText().toString();
        // A sign or a decimal point alone holds no amount either.
        if (feeString == null || !feeString.matches(".*\\d.*"))
        {
          Toast.makeText(EditItem.this, getString(R.string.trans_sum_can_not_empty), Toast.LENGTH_SHORT).show();
        }
        else if (nameString == null || nameString.equals(""))
        {
          Toast.makeText(EditItem.this, getString(R.string.name_can_not_be_empty), Toast.LENGTH_SHORT).show();
        }
        else
        {
          // 账户不为空
          if (selectedAccountDto != null)
          {
            dto.setAccount(selectedAccountDto);
          }
          // 标签不为空
          if (selectedTagDto != null)
          {
            dto.setTag(selectedTagDto);
          }
          // 设置属性
          dto.setFee(Double.parseDouble(feeString));
          dto.setName(nameString);
          // Stored as epoch milliseconds.
          dto.setTime(date.getTime().getTime());
          // The type is read from the checked radio button, not from the type field.
          if (radioGroup.getCheckedRadioButtonId() == R.id.inputRadioButton)
          {
            dto.setType(1);
          }
          else if (radioGroup.getCheckedRadioButtonId() == R.id.outputRadioButton)
          {
            dto.setType(2);
          }
          else if (radioGroup.getCheckedRadioButtonId() == R.id.budgetRadioButton)
          {
            dto.setType(3);
          }
          dto.setStatus(status);
          String tip;
          // itemId stays 0 for new entries, so a non-positive id inserts and a positive one
          // updates.
          if (itemId <= 0)
          {
            daoHelper.saveItem(dto, false);
            tip = getString(R.string.save_success);
          }
          else
          {
            daoHelper.updateItem(dto);
            tip = getString(R.string.modify_success);
          }
          Toast.makeText(EditItem.this, tip, Toast.LENGTH_SHORT).show();
          EditItem.this.finish();
        }
      }
    };
  }

  /**
   * Writes the date into nowButton as an optional relative-day label plus the formatted date. If
   * date is tomorrow, the loop matches at i = 1 and the text is the after_1_day string followed by
   * the formatted date; dates more than two days from today get no label.
   */
  private void showDate()
  {
    int showYear = date.get(Calendar.YEAR);
    int showMonth = date.get(Calendar.MONTH);
    int showDate = date.get(Calendar.DAY_OF_MONTH);
    String desc = "";
    for (int i = -2; i < 3; i++)
    {
      // A fresh Calendar on each step, so every offset is counted from today and not from the
      // previous step.
      Calendar now = Calendar.getInstance();
      now.add(Calendar.DAY_OF_MONTH, i);
      // Only year, month and day are compared, so the time of day does not matter.
      if (showYear == now.get(Calendar.YEAR) && showMonth == now.get(Calendar.MONTH)
          && showDate == now.get(Calendar.DAY_OF_MONTH))
      {
        if (i == -2)
        {
          desc = getString(R.string.before_2_day);
          break;
        }
        else if (i == -1)
        {
          desc = getString(R.string.before_1_day);
          break;
        }
        else if (i == 0)
        {
          desc = getString(R.string.today);
          break;
        }
        else if (i == 1)
        {
          desc = getString(R.string.after_1_day);
          break;
        }
        else if (i == 2)
        {
          desc = getString(R.string.after_2_day);
          break;
        }
      }
    }
    nowButton.setText(desc + sdf.format(date.getTime()));
  }

}
