/*
 * Registration screen. onCreate inflates the register layout, creates and binds a
 * ServerConnection, then looks up the name and password fields, the race and gender radio groups
 * and three buttons, and attaches listener objects built with this activity. requestPasswordEmail
 * sends an OP and NA request map over that connection. The connection is attached whenever the
 * window regains focus and unbound on destroy.
 */
package com.ixlaren.android.pe.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.data.ServerConnection;

import java.util.HashMap;
import java.util.Map;

/** 注册武将. */
public class RegisterActivity extends MyActivity {
  final PlayerState gameData = PlayerState.getInstance();
  EditText charNameInput;
  private RadioGroup raceGroup;
  private RadioGroup genderGroup;
  ServerConnection connection;
  EditText passwordInput;
  int race = -1;
  int gender = -1;
  String selectedRace = "";
  String selectedGender = "";
  String rebindName = "";
  String rebindPassword = "";
  /**
   * The listener objects are built in field initializers, which run before onCreate, so they
   * already exist when initViews attaches them.
   */
  View.OnClickListener submitListener = new RegisterSubmitClickListener(this);
  View.OnClickListener rebindListener = new RebindDialogClickListener(this);
  RadioGroup.OnCheckedChangeListener raceListener = new RaceRadioListener(this);
  RadioGroup.OnCheckedChangeListener genderListener = new GenderRadioListener(this);
  View.OnClickListener passwordHintListener = new PasswordHintClickListener(this);

  private void initViews() {
    charNameInput = (EditText) this.findViewById(R.id.reg_charname);
    raceGroup = (RadioGroup) this.findViewById(R.id.reg_race);
    genderGroup = (RadioGroup) this.findViewById(R.id.reg_gender);
    Button button = (Button) this.findViewById(R.id.reg_ok);
    button.setOnClickListener(submitListener);
    raceGroup.setOnCheckedChangeListener(raceListener);
    genderGroup.setOnCheckedChangeListener(genderListener);
    passwordInput = (EditText) this.findViewById(R.id.reg_password);
    // One button variable is reused for the OK, password-hint and rebind buttons, and each
    // listener is set right after its lookup.
    button = (Button) this.findViewById(R.id.pass_hint);
    button.setOnClickListener(passwordHintListener);
    button = (Button) this.findViewById(R.id.reg_rebind);
    button.setOnClickListener(rebindListener);
  }

  /** 输入武将名字. */
  public void requestPasswordEmail(String charName) {
    // Uses connection, which is set in onCreate, so a call before onCreate would dereference null.
    final Map<String, Object> request = new HashMap<String, Object>();
    request.put("OP", "UE");
    request.put("NA", charName);
    connection.send(request);
  }

  /** 生成时建立服务器链接并初始化界面. */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout must be set before initViews, because findViewById returns null until it is.
    setContentView(R.layout.register);
    connection = new ServerConnection(this);
    connection.bind();
    initViews();
  }

  /** 销毁时的处理. */
  @Override
  public void onDestroy() {
    // Pairs with the bind in onCreate.
    connection.unbind();
    super.onDestroy();
  }

  /** 获得焦点时刷新服务器链接. */
  @Override
  public void onWindowFocusChanged(final boolean focus) {
    // Only gaining focus reattaches the connection; losing focus does nothing.
    if (focus) {
      connection.attach();
    }
  }
}
