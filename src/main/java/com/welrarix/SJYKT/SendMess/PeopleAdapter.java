/*
 * Shows each Person's id and name with a checkbox and records the user's picks. A pick is stored
 * in three forms that must stay in step. The checked id list restores checkbox state when rows are
 * recycled. The StringBuffer id_string holds ';id' pieces and name_tel_string holds ';<name>'
 * pieces, and the hosting activity reads both when it builds its result. setList must supply a
 * non-null list before the adapter is shown.
 */
package com.welrarix.SJYKT.SendMess;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.welrarix.SJYKT.R;

import java.util.ArrayList;
import java.util.List;

public class PeopleAdapter extends BaseAdapter{
    private Context context;
    private List<Person> list;
    /**
     * Holds person ids, not row positions, so a check stays tied to its person whichever row view
     * shows it.
     */
    private List<Integer> checked;

    
    /**
     * The list may be null here; getCount and getItem dereference it, so setList has to supply one
     * before the adapter is attached.
     */
    public PeopleAdapter(Context c,List<Person> lis){
        list = lis;
        context = c;
        checked = new ArrayList<Integer>();
        tel_string = new StringBuffer();
        name_tel_string = new StringBuffer();
        id_string = new StringBuffer();

    }
    public int getCount() {
        return list.size();
    }

    public Object getItem(int position) {
        return list.get(position);
    }

    /**
     * The position doubles as the row id.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int index, View view, ViewGroup arg2) {
        ViewHolder holder = null;
        // A row view is inflated only when none is offered for reuse; its child views are cached
        // in a ViewHolder tag so recycled rows skip findViewById.
        if(view == null){
            view = LayoutInflater.from(context).inflate(R.layout.contact, null);  
            holder = new ViewHolder();
            holder.id = (TextView) view.findViewById(R.id.idView);
            holder.name = (TextView) view.findViewById(R.id.nameView);
            holder.checkBox = (CheckBox) view.findViewById(R.id.checkView);
            view.setTag(holder);
        }else{
            holder = (ViewHolder) view.getTag();
        }

        final Person p =  list.get(index);
        
        if(p!=null){
            holder.id.setText(String.valueOf(p.getPersonid()));
            holder.name.setText(p.getName());
            // A recycled view still shows the previous person's check state, so the box is reset
            // from the checked list on every bind.
            if(checked.contains(p.getPersonid())){
                holder.checkBox.setChecked(true);
            }else{
                holder.checkBox.setChecked(false);
            }
            holder.checkBox.setVisibility(View.VISIBLE);
            // A new listener is set on every bind so it captures this row's Person p, not the
            // person the view showed before.
            holder.checkBox.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    CheckBox c = (CheckBox)view;
                    int startIndex;
                    int tellength;
                    if(c.isChecked()){
                        // Checking appends to the end, e.g. picking 3 then 12 gives id_string
                        // ';3;12' and name_tel_string ';<A>;<B>'.
                        checked.add(p.getPersonid());
                        id_string.append(";"+p.getPersonid());
                        name_tel_string.append(";<"+                                
                                p.getName()+">");                      
                        
                    }else{
                        // The cast to Integer makes this remove by value; remove(int) would treat
                        // the id as a list index.
                        checked.remove((Integer)p.getPersonid());
                            tellength = (";<"+p.getName()+">").length();
                            // Deletes the first whole ";<name>" segment. If there is no match,
                            // the string is unchanged.
                            startIndex = name_tel_string.indexOf(";<"+p.getName()+">");
                            if(startIndex!=-1){
                            name_tel_string.delete(startIndex, startIndex+tellength);
                            }     
                            tellength = (";"+p.getPersonid()).length();
                            // The ';' after the id keeps ";1" from matching the start of ";12".
                            startIndex = (id_string+";").indexOf(";"+p.getPersonid()+";");
                            if(startIndex!=-1){
                            // Example: unchecking 12 in ';3;12' finds ';12;' at index 2 of
                            // ';3;12;' and deletes the 3 characters of ';12', leaving ';3'.
                            id_string.delete(startIndex, startIndex+tellength);
                            }         
                    }
                }
            });
        }

        return view;
    }

    public List<Person> getList() {
        return list;
    }

    public void setList(List<Person> list) {
        this.list = list;
    }

    public List<Integer> getChecked() {
        return checked;
    }

    public void setChecked(List<Integer> checked) {
        this.checked = checked;
    }
    public StringBuffer getTel_string() {
        return tel_string;
    }
    public void setTel_string(StringBuffer tel_string) {
        this.tel_string = tel_string;
    }
    public StringBuffer getName_tel_string() {
        return name_tel_string;
    }
    public void setName_tel_string(StringBuffer name_tel_string) {
        this.name_tel_string = name_tel_string;
    }
    public StringBuffer getId_string() {
        return id_string;
    }
    public void setId_string(StringBuffer id_string) {
        this.id_string = id_string;
    }
    public class ViewHolder{
        TextView id;
        TextView name;
        CheckBox checkBox;
    }

    public StringBuffer tel_string ;
    public StringBuffer name_tel_string ;
    public StringBuffer id_string ;
}
