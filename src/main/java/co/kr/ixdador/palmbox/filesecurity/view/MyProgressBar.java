/*
 * Shows a dialog that holds only a spinner, built and displayed in one static call. The shorter
 * show overloads fill in indeterminate false, cancelable false and no cancel listener, and all of
 * them reach the six-argument version. That version returns the dialog already shown, so the
 * caller keeps it in order to dismiss it later.
 */
package co.kr.ixdador.palmbox.filesecurity.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.WindowManager;
import android.widget.ProgressBar;

public class MyProgressBar extends Dialog
{
    public static MyProgressBar show(Context context, CharSequence title, CharSequence message)
    {
        return show(context, title, message, false);
    }

    public static MyProgressBar show(Context context, CharSequence title, CharSequence message, boolean indeterminate)
    {
        return show(context, title, message, indeterminate, false, null);
    }

    public static MyProgressBar show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable)
    {
        return show(context, title, message, indeterminate, cancelable, null);
    }

    /**
     * Title, cancelable state and cancel listener are applied first, then the spinner is added and
     * show is called before returning.
     */
    public static MyProgressBar show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
    {
        MyProgressBar dialog = new MyProgressBar(context);
        dialog.setTitle(title);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        
        ProgressBar progressBar = new ProgressBar(context);
		// Both backgrounds are transparent, so only the spinner is visible and not the dialog
		// frame.
		progressBar.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// The spinner is sized to its own content instead of filling the window.
		dialog.addContentView(progressBar, new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));
		
		dialog.show();
        return dialog;
    }

    public MyProgressBar(Context context)
    {
        super(context);
    }
}
