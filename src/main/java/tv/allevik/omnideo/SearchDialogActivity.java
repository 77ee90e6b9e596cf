/*
 * Shows a search form in one of two layouts, chosen by the "searchtype" extra. With "searchstream"
 * the form has a text field and a category chosen from a pop-up list. For the "live" and "replay"
 * types it is prefilled from the last search of that type kept in WorkingSession, and it returns
 * the choice to the caller through setResult with the result code the caller supplied. Any other
 * searchtype gives a people search that opens SearchActivity with the typed text. In both layouts
 * the window is then pinned to the top and set to full width and height.
 */
package tv.allevik.omnideo;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import logger.Log;

import tv.allevik.omnideo.base.FullScreenActivity;

public class SearchDialogActivity extends FullScreenActivity
{

  private EditText edtsearch;
  private Button btn_search;
  /**
   * In stream mode this is overwritten by the "type" extra, which may be null; the later checks on
   * type guard against that.
   */
  private String type = "live";
  /**
   * The caller chooses the result code it gets back; it is 0 when the extra is absent.
   */
  private int resultcode;
  private final String TAG = "SearchDialogActivity";
  private Dialog dialog;
  private RelativeLayout btnPickCategory;
  private TextView txtCategory;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
    // A missing or different searchtype falls through to the people-search layout, which is also
    // the layout SearchActivity gets when its search text is tapped.
    String searchtype = getIntent().getStringExtra("searchtype");
    if (searchtype != null && searchtype.equalsIgnoreCase("searchstream"))
    {
      resultcode = getIntent().getIntExtra("resultcode", 0);
      type = getIntent().getStringExtra("type");
      setContentView(R.layout.dialog_search_stream);
      btnPickCategory = findViewById(R.id.btnPickCategory);
      txtCategory = findViewById(R.id.main_txt_category);
      Context context = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog);
      dialog = new Dialog(context);
      dialog.setTitle("Pick a Category");
      dialog.setContentView(R.layout.dialog_layout);
      dialog.setCancelable(true);
      dialog.setCanceledOnTouchOutside(true);
      TextView txtCategory = findViewById(R.id.main_txt_category);
      EditText edtssearch = findViewById(R.id.searchdialog_stream_edtcontent);
      // Only "live" and "replay" restore earlier input, and a stored category or text is shown
      // only when it is not empty.
      if (type != null && type.equalsIgnoreCase("live"))
      {
        if (WorkingSession.getInstance().Search_live_category.length() > 0)
        {
          txtCategory.setText(WorkingSession.getInstance().Search_live_category);
        }
        if (WorkingSession.getInstance().Search_live_content.length() > 0)
        {
          edtssearch.setText(WorkingSession.getInstance().Search_live_content);
        }
      }
      if (type != null && type.equalsIgnoreCase("replay"))
      {
        if (WorkingSession.getInstance().Search_replay_category.length() > 0)
        {
          txtCategory.setText(WorkingSession.getInstance().Search_replay_category);
        }
        if (WorkingSession.getInstance().Search_replay_content.length() > 0)
        {
          edtssearch.setText(WorkingSession.getInstance().Search_replay_content);
        }
      }

      ListView lv = (ListView) dialog.findViewById(R.id.listViewPickCategory);
      String[] categoryArray = this.getResources().getStringArray(R.array.listPickCategory);
      List categoryList = new ArrayList<>();
      Collections.addAll(categoryList, categoryArray);
      // "None" goes first in the list so a category can be cleared; choosing it makes the search
      // button return an empty search with SelectNone set to true.
      categoryList.add(0, "None");
      ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, categoryList)
      {

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
          View view = super.getView(position, convertView, parent);
          ((TextView) view.findViewById(android.R.id.text1)).setTextColor(Color.BLACK);
          return view;
        }
      };

      lv.setAdapter(categoryAdapter);
      lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
          // The chosen entry is written into the category label, which is the value the search
          // button reads later.
          String item = parent.getItemAtPosition(position).toString();
          TextView txtCategory = findViewById(R.id.main_txt_category);
          txtCategory.setText(item);
          dialog.dismiss();
        }
      });
      btnPickCategory.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          dialog.show();
        }
      });
      edtsearch = findViewById(R.id.searchdialog_stream_edtcontent);

      btn_search = findViewById(R.id.stream_popup_btnsearch);
      btn_search.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          String searchcontent = edtsearch.getText().toString().trim();
          String category = txtCategory.getText().toString().trim();

          Log.d(TAG, "Search content: " + searchcontent + " Search category: " + category);
          if (category.equalsIgnoreCase("None"))
          {
            Log.d(TAG, "select none");
            // The result reuses the starting intent, so the caller also gets back its own extras
            // such as searchtype, type and resultcode alongside the new ones.
            Intent intent = getIntent();
            intent.putExtra("searchcontent", "");
            intent.putExtra("category", "");
            intent.putExtra("SelectNone", true);
            setResult(resultcode, intent);
            finish();
          }
          else
          {
            // This label text counts as no category and becomes an empty string.
            if (category.equalsIgnoreCase("Pick a Category"))
            {
              Log.d(TAG, "none select category");
              category = "";
            }
            // Empty text with a category returns a category-only search, and text of 3 or more
            // characters returns the text with the category, which may be empty. Any other input
            // leaves the form open: "ab" with any category, or empty text with no category, does
            // nothing.
            if (searchcontent.length() == 0 && !category.equalsIgnoreCase(""))
            {
              Log.d(TAG, "search content ==0 category != empty ");
              Intent intent = getIntent();
              intent.putExtra("searchcontent", searchcontent);
              intent.putExtra("category", category);
              setResult(resultcode, intent);
              finish();
            }
            if (searchcontent.length() >= 3)
            {
              Log.d(TAG, "search content >=3");
              Intent intent = getIntent();
              intent.putExtra("searchcontent", searchcontent);
              intent.putExtra("category", category);
              setResult(resultcode, intent);
              finish();
            }
          }
        }
      });
    }
    else
    {
      setContentView(R.layout.dialog_search_people);
      edtsearch = findViewById(R.id.hot_popup_edtsearch);
      Button btn_search = findViewById(R.id.hot_popup_btnsearch);
      btn_search.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          String searchcontent = edtsearch.getText().toString().trim();
          // Text shorter than 3 characters after trimming is ignored; for example " ab " trims to
          // "ab" and nothing happens.
          if (searchcontent.length() < 3) return;
          Intent intent = new Intent(SearchDialogActivity.this, SearchActivity.class);
          intent.putExtra("searchcontent", searchcontent);
          startActivity(intent);
          finish();
        }
      });
    }
    Window window = this.getWindow();
    window.setGravity(Gravity.TOP);
    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    // The current window attributes are copied first, so only gravity, width and height change.
    params.copyFrom(getWindow().getAttributes());
    params.width = WindowManager.LayoutParams.MATCH_PARENT;
    params.height = WindowManager.LayoutParams.MATCH_PARENT;
    window.setAttributes(params);
  }
}
