/*
 * Keeps a local list of MarkItem rebuilt from gameData.marks in onCreate and on every focus gain,
 * and shown through an ArrayAdapter that labels rows with MarkItem.toString. Marks change only
 * through server requests. A long press opens a dialog that renames or deletes one mark with UMU,
 * and the menu clears all of them. The list is rebuilt from gameData.marks on the next focus gain.
 * Typed coordinates are parsed only when Goto is pressed, or when Enter is pressed in the Y field.
 */
package com.ixlaren.android.pe.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.MarkItem;
import com.ixlaren.android.pe.data.MessageUtil;
import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.data.ServerConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Lists the player's map marks from gameData.marks. Choosing a mark, or typing coordinates,
 * returns result 3 with X and Y through the parent, if there is one.
 */
public class MarkListActivity extends ListActivity implements TextWatcher,View.OnClickListener,View.OnKeyListener,AdapterView.OnItemLongClickListener{
	private final PlayerState gameData=PlayerState.getInstance();
	private ServerConnection connector;
	private ArrayList markList=new ArrayList();
	private ArrayAdapter adapter;
	private EditText xInput;
	private EditText yInput;
	private Button gotoButton;
	
	/**
	 * When gameData.marks is null the method returns right after clearing, before any adapter is
	 * created. On a first open with no cached marks, no adapter is set until a later focus gain
	 * finds marks.
	 */
	private void refreshList(){
		markList.clear();
		if (gameData.marks!=null){
			int size=gameData.marks.size();
			for(int i=0;i<size;i++){
				Map markEntry=gameData.marks.get(i);
				// Null entries are skipped, so list positions can differ from indexes in
				// gameData.marks.
				if (markEntry!=null){
					MarkItem item=new MarkItem();
					item.name=(String)markEntry.get("NA");
					item.x=(Integer)markEntry.get("X");
					item.y=(Integer)markEntry.get("Y");
					markList.add(item);
				}
			}
		}else return;
		// The adapter is created once over markList. Later calls refill that same list and notify
		// the adapter.
		if (adapter==null){
			adapter=new ArrayAdapter(this,android.R.layout.simple_list_item_1,markList);	//MarkItem.toString()
			setListAdapter(adapter);
		}
		
		adapter.notifyDataSetChanged();
	}
	public void requestMarks(){
		Map msg=new HashMap();
		msg.put("OP","UMQ");
		connector.send(msg);
		
	}
	public void updateMark(int x,int y,String name,Integer action){
		Map msg=new HashMap();
		msg.put("OP","UMU");
		msg.put("X",x);
		msg.put("Y",y);
		msg.put("NA",name);
		msg.put("ACT",action);
		connector.send(msg);
	}
	@Override
	public void afterTextChanged(Editable arg0) {
		// Goto is enabled only when both fields contain text. Whether the text is a valid number
		// is checked on click.
		gotoButton.setEnabled(xInput.length()>0&&yInput.length()>0);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start,int count, int after) {
		
	}
	
	@Override
	public void onClick(View v) {
		Intent intent=new Intent();
		try{
			intent.putExtra("X",Integer.parseInt(xInput.getText().toString()));
			intent.putExtra("Y",Integer.parseInt(yInput.getText().toString()));
			// The result is set on the parent when this list runs inside it, otherwise on this
			// activity. Code 3 carries the chosen X and Y.
			(getParent()!=null?getParent():this).setResult(3, intent);
			finish();
		}catch(NumberFormatException e){	//优化交互输错时的操作
			MessageUtil.makeToast(this,R.string.err_location,Toast.LENGTH_SHORT).show();
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.citylist);
		getListView().setOnItemLongClickListener(this);
		connector=new ServerConnection( (getParent()!=null?getParent():this));	//决定父窗口
		gotoButton=(Button)findViewById(R.id.btn_goto);
		gotoButton.setOnClickListener(this);
		xInput=(EditText)findViewById(R.id.x);
		xInput.setOnKeyListener(this);
		xInput.addTextChangedListener(this);
		xInput.requestFocus();
		yInput=(EditText)findViewById(R.id.y);
		yInput.setOnKeyListener(this);
		yInput.addTextChangedListener(this);
		// UMQ is sent only when nothing is cached. refreshList then returns early, and the list
		// fills on a later focus gain.
		if (gameData.marks==null){
			requestMarks();
		}
		refreshList();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater=getMenuInflater();
		inflater.inflate(R.menu.delete_all, menu);
		return true;
	}
	@Override
	public boolean onItemLongClick(AdapterView parent, View v, int position, long id) {
		
		if (position<parent.getAdapter().getCount()){
			final MarkItem item=(MarkItem)parent.getAdapter().getItem(position);
			if (item==null){
				return false;
			}
			final String markName=item.name;
			
			final EditText text=(EditText)LayoutInflater.from(this).inflate(R.layout.text_entry,null);
			text.setText(markName);
			// OK sends the edited name for the same coordinates with action 0. Delete sends an
			// empty name with action 1. Neither changes markList, which waits for the next
			// refresh.
			new AlertDialog.Builder(this)
			.setTitle(item.toString())
			.setView(text)
			.setPositiveButton(R.string.btn_ok,new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					String s=text.getText().toString();
					updateMark(item.x.intValue(),item.y.intValue(),s,0);
				}
			})
			.setNeutralButton(R.string.btn_delete,new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					updateMark(item.x.intValue(),item.y.intValue(),"",1);	//action 1 deletes the mark
				}
			})
			.setNegativeButton(R.string.btn_cancel, null)
			.show();
			return true;
		}
		return false;	//对于index属性对应的项目,完全透明的处理,不实施拦截
	}
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only key-down of Enter or D-pad centre is consumed. In the X field it moves focus to Y;
		// in the Y field it submits as if Goto were pressed, so a bad number shows the error
		// toast.
		if (event.getAction()==KeyEvent.ACTION_DOWN){
            switch (keyCode){
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            	if (v.equals(xInput)){	//next
            		yInput.requestFocus();
            	}
            	else{
            		onClick(gotoButton);	//跳转到相应位置
            	}
            	return true;
            default:
            	break;				
			}
		}
		return false;
	}
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (position<l.getAdapter().getCount()){
			Intent intent=new Intent();
			MarkItem item=(MarkItem)l.getAdapter().getItem(position);
			// A chosen mark also sends ID, while typed coordinates in onClick send only X and Y.
			intent.putExtra("ID",item.id);
			intent.putExtra("X",item.x);	//适配器的项目是整型数
			intent.putExtra("Y",item.y);	//适配器的项目是整型数
			(getParent()!=null?getParent():this).setResult(3, intent);
			finish();
		}
	}
	//清空书签
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
	    switch (item.getItemId()) {
        case R.id.delete:
        	AlertDialog.Builder builder=new AlertDialog.Builder(this);
        	builder.setTitle(R.string.alert_confirm);
        	builder.setMessage(R.string.alert_delete_marks);
        	builder.setNegativeButton(R.string.alert_button_cancel, null);
        	builder.setPositiveButton(R.string.alert_button_ok,new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton) {
					// The server drops every mark (UMU action 2); its reply empties gameData.marks.
					new MarkListClearListener(MarkListActivity.this).onClick(dialog, whichButton);
					// markList is emptied straight away instead of waiting for the reply, so the
					// list goes blank as soon as the clear is confirmed.
					markList.clear();
					if (adapter!=null)
						adapter.notifyDataSetChanged();
				}			  
        	});
        	builder.show();
        	return true;
	    default:
	    	break;
	    }
	    return false;
	}
	@Override
	protected void onPause() {
		super.onPause();
		connector.unbind();
	}
	@Override
	public void onResume() {
		super.onResume();
		connector.bind();
		connector.attach();
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before,int count) {
		
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		if(hasFocus){	//update while refresh
			refreshList();
		}
	}
}
