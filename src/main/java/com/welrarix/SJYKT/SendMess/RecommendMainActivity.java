/*
 * Texts a prefilled message to one or more phone numbers. The message is built once in onCreate
 * from a shared intro string plus a region-specific link chosen by GlobalVar.local. The contact
 * button opens ListActivity for a result, and onActivityResult appends the returned ';'-separated
 * numbers to the number field. The send button then splits that field on ';' and sends the message
 * to each number through SmsManager.
 */
package com.welrarix.SJYKT.SendMess;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.welrarix.SJYKT.R;
import com.welrarix.apdu.GlobalVar;

public class RecommendMainActivity extends Activity {
    EditText messageText;

    EditText mobileText;

    String mobile;
    
    String []mobiles;
    
    private String Sendmess;
    
    String message_send = "";
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sendmess);
        messageText = (EditText) findViewById(R.id.message);

        // Harbin and Chongqing get their own link strings; every other value of GlobalVar.local
        // falls back to the bj link.
        if(GlobalVar.local == GlobalVar.HARBIN){
            message_send +=getResources().getString(R.string.sendtofriend_mess)+getResources().getString(R.string.heb_urlb);
        }else{
            if(GlobalVar.local == GlobalVar.CHONGQING){
                message_send +=getResources().getString(R.string.sendtofriend_mess)+getResources().getString(R.string.cq_urlb);
            }else{
                message_send +=getResources().getString(R.string.sendtofriend_mess)+getResources().getString(R.string.bj_urlb);                
            }
        }
        
        messageText.setText(message_send);
        
        mobile = "";
        mobileText = (EditText) findViewById(R.id.mobile);
        
        Button cancle = (Button) findViewById(R.id.cancle);
        cancle.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        
        final Button button = (Button) findViewById(R.id.send);
        Button button_contact = (Button)findViewById(R.id.Contact);
        button_contact.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
               Intent intent = new Intent();
               intent.setClass(RecommendMainActivity.this, com.welrarix.SJYKT.SendMess.ListActivity.class);
               // Request code 0; onActivityResult switches on the result code alone, so this code
               // is never compared.
               startActivityForResult(intent,0);
            }
        });
             
        button.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                mobile = mobileText.getText().toString();
                System.out.println("thismobile="+mobile);
                String message = messageText.getText().toString();
                System.out.println("send_message="+message);
                SmsManager sms = SmsManager.getDefault();
                // A broadcast with an empty Intent is passed as the sent callback; nothing in this
                // class listens for it.
                PendingIntent pintent = PendingIntent.getBroadcast(
                        RecommendMainActivity.this, 0, new Intent(), 0);
                if(mobile.length() > 0){
                       // With a ';' the field is split, so '5551;5552' or ';5551' sends to each
                       // non-empty piece; without one, the whole field is treated as a single
                       // number.
                       if(mobile.indexOf(";") != -1 ){
                           mobiles=mobile.split(";");                           
                        System.out.println("mobiles_num="+mobiles.length);
                        for(int i=0 ; i< mobiles.length;i++){       
                           // The try sits inside the loop so one failing number does not stop the
                           // rest, and the toast appears only after sendTextMessage returns
                           // without throwing.
                           try{
                               if(mobiles[i].length() >0){
                       
                            mobile = mobiles[i];
                            sms.sendTextMessage(mobiles[i], null, message, pintent,
                              null);
                            Toast.makeText(RecommendMainActivity.this,
                                    mobiles[i]+":发送成功", Toast.LENGTH_LONG).show();
                               }
                           }catch(Exception e){
                               e.printStackTrace();
                           }
                        }
                       }else{
                           sms.sendTextMessage(mobile, null, message, pintent,
    	                           null);
    	                   Toast.makeText(RecommendMainActivity.this,
    	                           mobile+":发送成功", Toast.LENGTH_LONG).show();
                       }
                }else{
                    // Reached only when the number field is empty; the message text itself is not
                    // checked.
                    Toast.makeText(RecommendMainActivity.this,
                            "发送地址或者内容不能为空", Toast.LENGTH_SHORT).show();

                }
            }   
        });
          
        
    }


    /**
     * Only RESULT_OK is handled; ListActivity's delete button returns without a result, which
     * leaves the field untouched.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        switch(resultCode){
        case RESULT_OK: {

              Sendmess = data.getExtras().getString("url");
             if(mobileText.getText().length() == 0){
                  // Numbers arrive as ';5551;5552'. With an empty field the leading ';' is
                  // dropped, giving '5551;5552'. If the field already holds '5550', the ';' is
                  // kept as the separator, giving '5550;5551;5552'.
                  if(Sendmess.startsWith(";")){
                  System.out.println("sendmess==="+Sendmess);
                  Sendmess = (String) Sendmess.subSequence(1, Sendmess.length());
                  System.out.println("sendmess==="+Sendmess);
                  }
             }
              mobileText.setText(mobileText.getText().toString()+Sendmess);
              System.out.println("mobileText="+mobileText.getText().toString());
              break;
        }
        }
    }


}
