/*
 * Creates a new tag or edits the one named by a TAG_ID extra. When an id is given, onCreate loads
 * the stored tag into the name field, the keywords field and the three type check boxes. The save
 * listener builds a TagDto from those widgets and stores it through BalanceDaoHelper. tagId
 * decides the title and whether saving inserts or updates.
 */
package net.ixtano.hibalance.cn.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import net.ixtano.hibalance.cn.R;
import net.ixtano.hibalance.cn.dao.BalanceDaoHelper;
import net.ixtano.hibalance.cn.dao.TagDto;
import net.ixtano.hibalance.cn.util.Util;

/**
 * 编辑标签
 */
public class EditTag extends Activity
{
  private static final String LOG_TAG = "EditTag";
  
  private BalanceDaoHelper daoHelper;
  
  private Button cancelBtn;
  private Button saveBtn;
  
  private CheckBox inputCB;
  private CheckBox outputCB;
  private CheckBox budgetCB;
  private EditText newTagET;
  private EditText keywordsET;
  
  /**
   * Null means a new tag; otherwise set from the TAG_ID extra, which must be a Long.
   */
  private Long tagId;
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.tag_edit);
    
    daoHelper = new BalanceDaoHelper(this);
    
    inputCB = (CheckBox) findViewById(R.id.inputCB);
    // Defaults for a new tag are output and budget on, input off; an edited tag overwrites these
    // below.
    inputCB.setChecked(false);
    outputCB = (CheckBox) findViewById(R.id.outputCB);
    outputCB.setChecked(true);
    budgetCB = (CheckBox) findViewById(R.id.budgetCB);
    budgetCB.setChecked(true);
    newTagET = (EditText) findViewById(R.id.newTagET);
    keywordsET = (EditText) findViewById(R.id.keywordsET);
    saveBtn = (Button) findViewById(R.id.saveBtn);
    cancelBtn = (Button) findViewById(R.id.cancelBtn);
    
    Bundle bundle = this.getIntent().getExtras();
    if (bundle != null)
    {
      Object obj = bundle.get("TAG_ID");
      if (obj != null)
      {
        tagId = (Long)obj;
      }
    }
    if (newTagET == null || newTagET.getText().toString().trim().equals(""))
    {
      newTagET.setHint(getString(R.string.tag_name));
    }
    if (keywordsET == null || keywordsET.getText().toString().trim().equals(""))
    {
      keywordsET.setHint(getString(R.string.tag_keywords));
    }
    if (tagId == null)
    {
      setTitle(getString(R.string.newTag));
    }
    else
    {
      setTitle(getString(R.string.modify_tag));
      // Stored flags are ints, turned into check states by Util.intToBoolean; saving converts them
      // back with Util.booleanToInt.
      TagDto dto = daoHelper.findTag(tagId);
      newTagET.setText(dto.getTagName());
      keywordsET.setText(dto.getKeywords());
      budgetCB.setChecked(Util.intToBoolean(dto.getIsBudget()));
      inputCB.setChecked(Util.intToBoolean(dto.getIsInput()));
      outputCB.setChecked(Util.intToBoolean(dto.getIsOutput()));
    }
    saveBtn.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        String newTagName = newTagET.getText().toString();
        // trim rejects names made only of whitespace, but the name is saved exactly as typed.
        if (newTagName == null || newTagName.trim().equals(""))
        {
          Toast.makeText(EditTag.this, getString(R.string.name_can_not_be_empty), Toast.LENGTH_SHORT).show();
        }
        else
        {
          TagDto dto = new TagDto();
          dto.setTagName(newTagName);
          dto.setIsBudget(Util.booleanToInt(budgetCB.isChecked()));
          dto.setIsInput(Util.booleanToInt(inputCB.isChecked()));
          dto.setIsOutput(Util.booleanToInt(outputCB.isChecked()));
          dto.setKeywords(keywordsET.getText().toString());
          // After adding a tag the fields are cleared and the screen stays open, so several tags
          // can be added in a row; an edit finishes after updating.
          if (tagId == null)
          {
            daoHelper.saveTag(dto);
            Toast.makeText(EditTag.this, getString(R.string.save_success), Toast.LENGTH_SHORT).show();
            newTagET.setText("");
            keywordsET.setText("");
          }
          else
          {
            // The id is set only on this path, so the insert path leaves it unset.
            dto.setId(tagId);
            daoHelper.updateTag(dto);
            Toast.makeText(EditTag.this, getString(R.string.modify_success), Toast.LENGTH_SHORT).show();
            EditTag.this.finish();
          }
        }
      }
    });
    cancelBtn.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        EditTag.this.finish();
      }
    });
  }
  
  
}
