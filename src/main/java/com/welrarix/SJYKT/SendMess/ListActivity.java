/*
 * Lets the user tick contacts from the legacy Contacts.People provider and returns their phone
 * numbers to the caller as an activity result. onCreate queries every person sorted by display
 * name, searchContect turns each cursor row into a Person, and the list goes to a PeopleAdapter
 * that records which rows are checked. When the search button is pressed, the adapter's
 * ';'-separated id string is turned into phone numbers with one Contacts.Phones query per id. The
 * numbers and the picked names are put in the result Intent before the activity finishes, while
 * the delete button finishes without setting a result.
 */
package com.welrarix.SJYKT.SendMess;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Contacts;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.welrarix.SJYKT.R;

import java.util.ArrayList;
import java.util.List;

public class ListActivity extends Activity {
    private PeopleAdapter adapter;
    private ListView lv;
    /**
     * Static, assigned in onCreate and reused later by the click handler for the per-person phone
     * queries.
     */
    public static ContentResolver cr;
    /**
     * Shared between onCreate and searchContect: it must be opened before searchContect runs and
     * is closed right after it returns, so it is only usable during onCreate.
     */
    Cursor cursor;
    /**
     * Filled in place by searchContect and then handed to the adapter, so the adapter and this
     * activity hold the same list object.
     */
    public List<Person> persons;
    
    /**
     * Set to the running instance in onCreate.
     */
    public static ListActivity listactivity;
    public static final String TAG = "DBActivity";
    public static boolean selectMode = false;// 是否处于选择模式
private Button search_button ,delete;

@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LinearLayout listlayout = new LinearLayout(this);
    listlayout.setOrientation(LinearLayout.HORIZONTAL);
    setContentView(R.layout.contactlist);
    listactivity = this;
    
    // Created with a null list; getCount would fail until setList runs below, so setList has to
    // come before setAdapter.
    adapter = new PeopleAdapter(this, null);

    lv = (ListView)this.findViewById(R.id.listview);
    search_button = (Button)findViewById(R.id.search_button);
    delete = (Button)findViewById(R.id.delete);
    search_button.setOnClickListener(clickListener);
    delete.setOnClickListener(clickListener);

    persons = new ArrayList<Person>();
    cr = this.getContentResolver();
     // Reads every person, sorted by display name with the device locale's collation rather than
     // raw character order.
     cursor = cr.query(Contacts.People.CONTENT_URI, null, null, null, "display_name COLLATE LOCALIZED ASC");
    // searchContect walks this cursor to its end, and the cursor is closed only after it returns.
    persons = searchContect();
    cursor.close();
    adapter.setList(persons);

    
    lv.setAdapter(adapter);
    
    
    
    lv.setOnItemClickListener(new OnItemClickListener(){
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
        }
    });
}
public Person person1;
private View.OnClickListener clickListener = new View.OnClickListener() { 
    public void onClick(View v) { 
        Button b = (Button)v;

        switch (b.getId()) {
        case R.id.search_button: {
            StringBuffer numbuffer   = new StringBuffer();
            System.out.println("getidString="+adapter.getId_string().toString());
            // id_string has the form ';3;12', so split gives '', '3' and '12'; the length check
            // below drops the leading empty piece.
            String []listnum = adapter.getId_string().toString().split(";");
            for(int i = 0; i < listnum.length; i++){
                if(listnum[i].length() > 0){
                    
                // Only the first phone row found for each person is used; a person without one is
                // passed over.
                Cursor phone = cr.query(Contacts.Phones.CONTENT_URI,null, 
                        Contacts.Phones.PERSON_ID +" = " + listnum[i], null, null);
                    
                  if(phone.moveToFirst()){
                  String strPhoneNumber = phone.getString(phone.getColumnIndex(Contacts.Phones.NUMBER));

                  
                  if(strPhoneNumber.length() > 0){
                                 // Each number gets a leading ';', so two picks give ';5551;5552';
                                 // the receiving activity drops or keeps that first ';' depending
                                 // on whether its number field is empty.
                                 numbuffer.append(";"+strPhoneNumber);
                          
                  }       
                  }
                  phone.close();
                }
            }
            Intent intent = new Intent();
            intent.setClass(ListActivity.this, RecommendMainActivity.class);
            Bundle bundle = new Bundle();
            // The 'url' key carries the number list, not a web address; RecommendMainActivity
            // reads it in onActivityResult.
            bundle.putString("url", numbuffer.toString());                
            bundle.putString("namelist", adapter.name_tel_string.toString());
            System.out.println("tel_string="+adapter.getTel_string().toString());
            System.out.println("name_string="+adapter.getName_tel_string().toString());
                intent.putExtras(bundle);
                // RESULT_OK is the only result code the caller acts on before reading the extras.
                ListActivity.this.setResult(RESULT_OK, intent);
                ListActivity.this.finish();   
                break;
        }    
        case R.id.delete: {
            Intent intents = new Intent();
            intents.setClass(ListActivity.this, RecommendMainActivity.class);
            // Finishing without setResult hands the caller RESULT_CANCELED, so its number field
            // stays as it was.
            ListActivity.this.finish();   
            break;
        }

        }
    } 
}; 
/**
 * Advances the shared cursor from its current position to the end, building one Person per row
 * from the display name and the numeric _ID and appending it to the persons field. A second call
 * on the same exhausted cursor adds nothing, because moveToNext returns false at once.
 */
public ArrayList<Person> searchContect(){        
    String str = "";
    System.out.println("count=="+cursor.getCount());
    person1= new Person();
    while(cursor.moveToNext()){
        // A fresh Person for every row, so the list never holds the same object twice.
        person1= new Person();
        int idColumn = cursor.getColumnIndex(Contacts.People._ID);
        int nameFieldColumnIndex = cursor.getColumnIndex(Contacts.People.DISPLAY_NAME);
        String name = cursor.getString(nameFieldColumnIndex);
        person1.setName(name);
        str = str+name;
        // The _ID column is read as text and parsed; a non-numeric value would throw
        // NumberFormatException out of onCreate.
        int contactId = Integer.parseInt(cursor.getString(idColumn));
        
        
        person1.setPersonid(contactId);
        str = str + "\n";
        persons.add(person1);
        }
    
return (ArrayList<Person>) persons;
}

/**
 * Builds one of six text-entry dialogs for ids 0 to 5 that differ only in their prompt title. The
 * positive button copies the typed text into the activity title, the negative button just closes
 * the dialog, and any other id returns null.
 */
protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    if (id == 0) {
        // Final so that the button listener can still read the field when it is clicked.
        final EditText input = new EditText(this);
        dialog = new AlertDialog.Builder(this)
                .setTitle("请输入文本内容：")
                .setView(input).setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                String value = input.getText().toString();
                                setTitle(value);
                            }
                        })
                .setNegativeButton("取消", null).create();
    } else if (id == 1) {
        final EditText input = new EditText(this);
        dialog = new AlertDialog.Builder(this)
                .setTitle("请输入发送地址：")
                .setView(input).setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                String value = input.getText().toString();
                                setTitle(value);
                            }
                        })
                .setNegativeButton("取消", null).create();
    } else if (id == 2) {
        final EditText input = new EditText(this);
        dialog = new AlertDialog.Builder(this)
                .setTitle("请输入呼叫号码：")
                .setView(input).setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                String value = input.getText().toString();
                                setTitle(value);
                            }
                        })
                .setNegativeButton("取消", null).create();
    } else if (id == 3) {
        final EditText input = new EditText(this);
        dialog = new AlertDialog.Builder(this)
                .setTitle("请输入要请求的网址：")
                .setView(input).setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                String value = input.getText().toString();
                                setTitle(value);
                            }
                        })
                .setNegativeButton("取消", null).create();
    } else if (id == 4) {
        final EditText input = new EditText(this);
        dialog = new AlertDialog.Builder(this)
                .setTitle("请输入要播放文件路径：")
                .setView(input).setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                String value = input.getText().toString();
                                setTitle(value);
                            }
                        })
                .setNegativeButton("取消", null).create();
    } else if (id == 5) {
        final EditText input = new EditText(this);
        dialog = new AlertDialog.Builder(this)
                .setTitle("请输入请求地址的经纬度并用分号分割：")
                .setView(input).setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                String value = input.getText().toString();
                                setTitle(value);
                            }
                        })
                .setNegativeButton("取消", null).create();
    }
    return dialog;
}
}
