/*
 * Runs a step-by-step troubleshooting guide as a state machine of pages and checks. Each state is
 * built as a field, and its constructor arguments are the states it can lead to; the links that
 * would point to a later field are set in onCreate instead. onCreate sets up the toolbar, the
 * message and comment views and the list of choices, and attaches one shared TroubleReport to each
 * state that is a GuideBase. It then starts the machine at the user-info page. List clicks go to
 * ItemClickHandler and state events to TroubleShootingCallbacks; onDestroy leaves the machine with
 * no current state.
 */
package com.zalletro.sensitivusgauge.UI;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.TextView;

import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.UI.adapters.TroubleshootingAdapter;
import com.zalletro.sensitivusgauge.UI.adapters.TroubleshootingAdapter.StimulusClickListener;
import com.zalletro.sensitivusgauge.UI.troubleguide.CommentsPage;
import com.zalletro.sensitivusgauge.UI.troubleguide.ConnectionGuide;
import com.zalletro.sensitivusgauge.UI.troubleguide.EmailPage;
import com.zalletro.sensitivusgauge.UI.troubleguide.GuideBase;
import com.zalletro.sensitivusgauge.UI.troubleguide.MaintenanceFeeState;
import com.zalletro.sensitivusgauge.UI.troubleguide.MaintenancePage;
import com.zalletro.sensitivusgauge.UI.troubleguide.MessagePage;
import com.zalletro.sensitivusgauge.UI.troubleguide.MessageState;
import com.zalletro.sensitivusgauge.UI.troubleguide.OpenUrlGuide;
import com.zalletro.sensitivusgauge.UI.troubleguide.PaymentCheckState;
import com.zalletro.sensitivusgauge.UI.troubleguide.PowermeterConnectState;
import com.zalletro.sensitivusgauge.UI.troubleguide.ServerRefreshGuide;
import com.zalletro.sensitivusgauge.UI.troubleguide.SettingsSavePage;
import com.zalletro.sensitivusgauge.UI.troubleguide.StartTrialGuide;
import com.zalletro.sensitivusgauge.UI.troubleguide.SubscriptionAssignState;
import com.zalletro.sensitivusgauge.UI.troubleguide.SubscriptionBranchPage;
import com.zalletro.sensitivusgauge.UI.troubleguide.SubscriptionCheckState;
import com.zalletro.sensitivusgauge.UI.troubleguide.TraceDataPage;
import com.zalletro.sensitivusgauge.UI.troubleguide.UploadCloudGuide;
import com.zalletro.sensitivusgauge.UI.troubleguide.UserInfoPage;
import com.zalletro.sensitivusgauge.UI.troubleguide.VersionCheckPage;
import com.zalletro.sensitivusgauge.UI.troubleguide.ZeroCalibrationState;
import com.zalletro.sensitivusgauge.UI.statemachine.State;
import com.zalletro.sensitivusgauge.UI.statemachine.StateMachine;
import com.zalletro.sensitivusgauge.UI.statemachine.StateMachine.StateMachineListener;
import com.zalletro.sensitivusgauge.data.TroubleReport;

public class TroubleShootingActivity extends AppCompatActivity {

    /**
     * These three views are looked up in onCreate and stay null if the layout lacks them. They are
     * package-private, so classes in this package can read them.
     */
    TextView messageText;
    TextView commentLabel;
    EditText commentText;

    /**
     * Must stay above stateMachine: field initializers run in textual order, and a reference to a
     * later field here would not compile.
     */
    private final StateMachineListener       stateListener = new TroubleShootingCallbacks(this);

    /**
     * Receives this activity during field initialization, before onCreate has set up any views.
     */
    final         StateMachine               stateMachine = new StateMachine(stateListener, this);

    /**
     * Passed into ZeroCalibrationState below; its default step is set in onCreate because
     * foundNothingState is declared later.
     */
    private final FixedResultStep            fixedResultStep = new FixedResultStep();
    /**
     * Declared early because maintenanceFeeState, settingsSavePage and versionCheckPage point to
     * it. Its own next state, hardwareDefectiveState, comes later and is linked in onCreate.
     */
    private final ZeroCalibrationState       zeroCalibrationState = new ZeroCalibrationState(fixedResultStep);
    /**
     * Each MessageState here takes a string resource, an array of follow-up states and a label
     * array of the same length; this one has a single label with a null follow-up.
     */
    private final State                      reportUploadedState = new MessageState(R.string.troubleguide_report_uploaded, new State[] {null}, new int[] {R.string.troubleguide_close_guide} );
    private final State                      uploadCloudState = new UploadCloudGuide(reportUploadedState);
    private final State                      emailPage = new EmailPage(uploadCloudState);
    private final State                      commentsPage = new CommentsPage(emailPage);
    private final State                      shopGuide = new OpenUrlGuide(null, "https://shop.vendor.example/");
    private final State                      maintenanceFeeShopGuide = new OpenUrlGuide(null, "https://shop.vendor.example/product/ftp20-maintenance-fee");
    private final State                      subscriptionBranch = new SubscriptionBranchPage(shopGuide, maintenanceFeeShopGuide);
    private final State                      confirmUploadState = new MessageState(R.string.troubleguide_confirm_upload, new State[] {commentsPage, null}, new int[] {R.string.troubleguide_yes_please_upload, R.string.troubleguide_close_guide} );
    private final State                      foundNothingState = new MessageState(R.string.troubleguide_found_nothing_please_upload, new State[] {commentsPage, null}, new int[] {R.string.troubleguide_yes_please_upload, R.string.troubleguide_close_guide} );
    private final State                      hardwareDefectiveState = new MessageState(R.string.troubleguide_hardware_defective, new State[] {commentsPage, null}, new int[] {R.string.troubleguide_yes_please_upload, R.string.troubleguide_close_guide} );
    private final State                      accountGuide = new OpenUrlGuide(null, "https://shop.vendor.example/my-account");
    private final State                      traceDataPage = new TraceDataPage(foundNothingState);
    private final State                      maintenanceFeeState = new MaintenanceFeeState(traceDataPage, zeroCalibrationState);
    private final State                      connectionGuide = new ConnectionGuide(maintenanceFeeState);
    private final State                      paymentCheckState = new  PaymentCheckState(accountGuide, confirmUploadState, connectionGuide);
    private final State                      assignState = new SubscriptionAssignState(paymentCheckState);
    /**
     * Three follow-ups and three labels in matching order: subscriptionBranch, confirmUploadState
     * and null.
     */
    private final State                      planRequiredState = new MessageState(R.string.troubleguide_plan_required, new State[] {subscriptionBranch, confirmUploadState, null}, new int[] {R.string.troubleguide_create_plan, R.string.troubleguide_contact_support, R.string.troubleguide_close_guide} );
    private final State                      startTrialGuide = new StartTrialGuide(connectionGuide);
    /**
     * Four possible successors, all declared above; paymentCheckState is also reached from
     * assignState.
     */
    private final State                      subscriptionCheckState = new SubscriptionCheckState(startTrialGuide, paymentCheckState, planRequiredState, assignState);
    private final State                      serverRefreshGuide = new ServerRefreshGuide(subscriptionCheckState);
    private final State                      selectPowerMeterPage = new MessagePage(R.string.troubleguide_please_select_power_meter, R.string.troubleguide_close_guide);
    private final State                      settingsSavePage = new SettingsSavePage(serverRefreshGuide, zeroCalibrationState);
    private final State                      maintenancePage = new MaintenancePage(settingsSavePage);
    private final State                      versionCheckPage = new VersionCheckPage(maintenancePage, zeroCalibrationState);
    private final State                      powermeterConnectState = new PowermeterConnectState(selectPowerMeterPage, versionCheckPage);
    /**
     * Entry state for stateMachine.start; it is declared last because its chain of successors must
     * already exist.
     */
    private final State                      userInfoPage = new UserInfoPage(powermeterConnectState);

    /**
     * Lists all 28 state fields in no set order. onCreate walks it to hand the shared report to
     * each GuideBase, so a new state left out of this array never receives the report.
     */
    private final State[] states = new State[] {
        startTrialGuide, accountGuide, shopGuide,
        assignState, subscriptionCheckState, selectPowerMeterPage,
        maintenancePage, versionCheckPage, paymentCheckState,
        planRequiredState, powermeterConnectState, settingsSavePage,
        serverRefreshGuide, confirmUploadState, userInfoPage,
        uploadCloudState, connectionGuide, traceDataPage,
        maintenanceFeeState, reportUploadedState, commentsPage,
        zeroCalibrationState, fixedResultStep, foundNothingState,
        hardwareDefectiveState, emailPage, maintenanceFeeShopGuide,
        subscriptionBranch
    };

    /**
     * Declared before adapter, which takes it at construction.
     */
    private StimulusClickListener            stimulusClickListener = new ItemClickHandler(this);

    TroubleshootingAdapter                   adapter = new TroubleshootingAdapter(stimulusClickListener);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trouble_shooting);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        messageText = (TextView)findViewById(R.id.message);
        commentLabel = (TextView)findViewById(R.id.commentLabel);
        commentText = (EditText)findViewById(R.id.commentText);
        RecyclerView recyclerView = (RecyclerView)findViewById(R.id.stimulusList);
        if (recyclerView != null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // One report object is shared by all GuideBase states, so every step works on the same
        // instance.
        TroubleReport report = new TroubleReport();
        for (State state : states) {
            if (state instanceof GuideBase) {
               ((GuideBase)state).setReport(report);
            }
        }
        // These links point to states declared after the ones being configured, and they are set
        // before start because the running machine may reach these states.
        fixedResultStep.setDefaultStep(foundNothingState);
        zeroCalibrationState.setNextState(hardwareDefectiveState);
        stateMachine.start(userInfoPage);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the current state after teardown; the cast makes null resolve as a State
        // argument.
        stateMachine.setState((State) null);
    }
}
