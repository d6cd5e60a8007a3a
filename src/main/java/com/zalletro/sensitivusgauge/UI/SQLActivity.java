/*
 * Screen that runs the text typed into one field through LocalDatabase.executeRawSql and shows the
 * result, or the error text, in a second field.
 */
package com.zalletro.sensitivusgauge.UI;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.zalletro.sensitivusgauge.LocalDatabase;
import com.zalletro.sensitivusgauge.R;

public class SQLActivity extends android.support.v7.app.AppCompatActivity {
  /**
   * Takes a View so it matches a click-handler signature; it does nothing when either text field
   * is missing from the layout.
   */
  public void onClick(View v) {
    EditText commandView = (EditText)findViewById(R.id.sql_command);
    EditText outputView = (EditText)findViewById(R.id.sql_output);
    if (commandView == null || outputView == null) {
      return;
    }

    String command = commandView.getText().toString();
    try {
      outputView.setText(LocalDatabase.executeRawSql(command));
    } catch (Exception e) {
      // Any exception is caught, and its message, which may be null, replaces the output.
      outputView.setText(e.getMessage());
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_sql);
    Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    android.support.v7.app.ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
  }
}
