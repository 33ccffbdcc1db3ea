/*
 * Lists the entries of the private file APDUError.log, a Properties file whose keys are parsed as
 * 'yyyy-MM-dd HH:mm:ss' timestamps and whose values are messages. onCreate reads the LogNum
 * resource as the entry limit and calls get_new, which loads the file, sorts the keys newest
 * first, removes entries past the limit from the file and returns the kept keys. Tapping a row
 * shows its timestamp and message in a dialog. writeProperties appends one entry to the same file,
 * and because get_new and writeProperties go through the static activity field, onCreate must have
 * run first.
 */
package com.welrarix.SJYKT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

public class ShowLogMessActivity extends Activity implements MenuItem.OnMenuItemClickListener {
    private ListView listView;
    /**
     * Static handle to the running instance; get_new, the date comparison toast and
     * writeProperties open files or build dialogs through it.
     */
    public static ShowLogMessActivity activity;
    List<String> errList;
    /**
     * The loaded log, kept after get_new so the item click handler can look up the message for a
     * tapped key.
     */
    static Properties propertys;
    /**
     * Maximum number of entries kept, read from the LogNum string resource; a non-numeric value
     * would make parseInt throw in onCreate.
     */
    static int Logmess;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        listView = new ListView(this);
        Logmess = Integer.parseInt(activity.getResources().getString(R.string.LogNum));
        errList = ShowLogMessActivity.get_new();
        listView.setAdapter(new ArrayAdapter(this,  android.R.layout.simple_expandable_list_item_1,  errList));
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                AlertDialog.Builder ad = new AlertDialog.Builder(
                        ShowLogMessActivity.activity);
                ad.setTitle("信息");
                // The row text is the key, so the dialog shows the timestamp followed by its
                // stored message.
                ad.setMessage(errList.get(position) + "\n"
                        + propertys.getProperty(errList.get(position))
                        );
                ad.setPositiveButton("返回",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                            }
                        });
                ad.show();
            }
        });
        listView.setVisibility(View.VISIBLE);
        setContentView(listView);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return false;
    }
    /**
     * Returns the kept keys, newest first. If the file cannot be opened, a dialog offers to close
     * the activity; the load below then throws on the null stream, and the catch returns the still
     * empty list.
     */
    public static List<String> get_new(){
        InputStream is = null;
        List<String> aList = new ArrayList<String>();
        List<String> aList_new = new ArrayList<String>();
        
        try {
            
            is = activity.openFileInput("APDUError.log");     
        }catch(Exception e) {
            AlertDialog.Builder ad = new AlertDialog.Builder(ShowLogMessActivity.activity);
            ad.setTitle("提示");
            ad.setMessage("恭喜您，到目前为止您尚未出现错误异常！是否返回回到应用程序！");
            ad.setPositiveButton("返回",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        	ShowLogMessActivity.activity.finish(); 
                        }
                    });        ad.show();
        } 
        
          try {
            propertys = new Properties();
            propertys.load(is);
            is.close();
            Enumeration en = propertys.propertyNames();
            // Key order from propertyNames is unspecified, so the keys are sorted below.
            aList = Collections.list(en);           
            
            if(is.toString() == null){
                AlertDialog.Builder ad = new AlertDialog.Builder(ShowLogMessActivity.activity);
                ad.setTitle("提示");
                ad.setMessage("恭喜您，到目前为止您尚未出现错误异常！是否返回回到应用程序！");
                ad.setPositiveButton("返回",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            	ShowLogMessActivity.activity.finish(); 
                            }
                        });        ad.show();
            }
            
            // newest entries first
            Collections.sort(aList, new Comparator<Object>() {
                @Override
                public int compare(Object object1, Object object2) {
                    String date1 = (String) object1;
                    String date2 = (String) object2;
                    // The String overload of isDateBefore is picked because date1 and date2 are
                    // declared String; negating its compareTo result puts later times before
                    // earlier ones.
                    return -isDateBefore(date1, date2);

                }
            });
            System.out.println("alistsize=" + aList.size());
            // Example: with a limit of 20 and 25 keys, the five oldest at sorted positions 20 to
            // 24 are removed, the file being rewritten after each removal, so it ends with the 20
            // newest entries and those 20 keys are returned.
            if(aList.size() > ShowLogMessActivity.Logmess){
                for(int i= Logmess;i<aList.size();i++){
                    propertys.remove(aList.get(i));
                    OutputStream fos = ShowLogMessActivity.activity.openFileOutput(
                            "APDUError.log", Activity.MODE_PRIVATE);
                    propertys.store(fos, "");
                    fos.close();
                }
                for(int i= 0;i<Logmess;i++){                                                                    
                    String aa = aList.get(i);
                    aList_new.add(i,aa);
                                 
                }
                
            }else{
            for(int i= 0;i<aList.size();i++){               
                String aa = aList.get(i);
                aList_new.add(i,aa);
                             
            }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return aList_new;
    }
    
    /**
     * Returns true only when date1 is strictly later than date2; an unparsable string is logged
     * and yields false.
     */
    public static boolean isDateBefore(Object date1, Object date2) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        try {
            Date date11 = dateFormat.parse((String) date1);
            Date date22 = dateFormat.parse((String) date2);
            Calendar c1 = Calendar.getInstance();
            Calendar c2 = Calendar.getInstance();
            c1.setTime(date11);
            c2.setTime(date22);
            if (c1.after(c2))
                return true;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Returns Calendar.compareTo: negative, zero or positive as aa is earlier than, equal to or
     * later than bb. If parsing fails, a toast is shown and any Calendar not yet set keeps the
     * time of its getInstance call.
     */
    public static int isDateBefore(String aa,String bb){
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        try {
            c1.setTime(df.parse(aa));
            c2.setTime(df.parse(bb));
        } catch (ParseException e) {
            System.err.println("格式不正确");
            Toast.makeText(ShowLogMessActivity.activity, "格式不正确！", Toast.LENGTH_LONG).show();
            
        }
        int result = c1.compareTo(c2);
        if (result == 0)
            System.out.println("c1相等c2");
        else if (result < 0)
            System.out.println("c1小于c2");
        else
            System.out.println("c1大于c2");
     return result;
    }
    /**
     * Appends one key=value entry to APDUError.log in MODE_APPEND. Each call also writes the
     * header comment lines that Properties.store emits, and when the file is loaded later a
     * repeated key keeps its last value.
     */
    public static void writeProperties(String filePath, String parameterName,
            String parameterValue) {

        try {
            Properties props = new Properties();
            OutputStream fos = ShowLogMessActivity.activity.openFileOutput(
                    "APDUError.log", Activity.MODE_APPEND);
            props.setProperty(parameterName, parameterValue);
            String otherContent = "";
            props.store(fos, otherContent);
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
