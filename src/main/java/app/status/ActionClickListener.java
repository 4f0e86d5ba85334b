/*
 * Handles clicks for two kinds of control, chosen by which constructor built the instance. The
 * process constructor sets mode 0: a click shows a confirmation dialog to kill that process. The
 * terminal constructor sets mode 1: a click toggles an extra panel and relabels its button. The
 * three Object fields hold different types per mode and are cast back in onClick, so each
 * constructor must be paired with the matching branch.
 */
package app.status;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.pelnenia.raspmanager.R;

import app.terminal.TerminalFragment;

public final class ActionClickListener implements View.OnClickListener {
  /**
   * Only the value 0 selects the kill dialog; the switch treats every other value as the terminal
   * toggle.
   */
  public final int mode;
  public final Object target;
  public final Object payload;
  public final Object label;

  public ActionClickListener(ProcessStatus status, String processId, String processName) {
    this.mode = 0;
    this.target = status;
    this.payload = processId;
    this.label = processName;
  }

  @Override
  public final void onClick(View view) {
    switch (this.mode) {
      case 0:
        ProcessStatus status = (ProcessStatus) this.target;
        String processId = (String) this.payload;
        String processName = (String) this.label;
        String msgNo = status.rootView.getResources().getString(R.string.btnNo);
        String title = status.rootView.getResources().getString(R.string.confirm_dialog_process_kill_title, processName);
        String message = status.rootView.getResources().getString(R.string.confirm_dialog_process_kill_message, processName);
        String btn = status.rootView.getResources().getString(R.string.confirm_dialog_process_kill_button);
        // The positive button hands the process id to KillProcessClickListener, which runs the
        // kill; the negative button only dismisses. All text and the icon come from the status's
        // rootView resources, with the process name filled into the title and message.
        AlertDialog confirmDialog = new AlertDialog.Builder(status.rootView.getContext()).setTitle(title).setMessage(message).setIcon(R.drawable.status_kill_process).setPositiveButton(btn, new KillProcessClickListener(status, processId)).setNegativeButton(msgNo, NoOpDismissClickListener.INSTANCE).create();
        confirmDialog.show();
        break;

      default:
        TerminalFragment terminal = (TerminalFragment) this.target;
        LinearLayout extraContent = (LinearLayout) this.payload;
        Button actionBtn = (Button) this.label;
        // A hidden panel is shown and the button switches to "less"; otherwise both flip back.
        if (extraContent.getVisibility() == View.GONE) {
          actionBtn.setText(terminal.rootView.getResources().getString(R.string.terminal_btn_less));
          extraContent.setVisibility(View.VISIBLE);
        } else {
          actionBtn.setText(terminal.rootView.getResources().getString(R.string.terminal_btn_more));
          extraContent.setVisibility(View.GONE);
        }
    }
  }

  public ActionClickListener(TerminalFragment fragment, LinearLayout extraContent, Button actionBtn) {
    this.mode = 1;
    this.target = fragment;
    this.payload = extraContent;
    this.label = actionBtn;
  }
}
