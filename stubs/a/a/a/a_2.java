// Stand-in for a dialog library that can't be had here: a small dialog on android.app.Dialog with a
// title, a message and two buttons. A button runs its listener and does not close the dialog by itself.
package a.a.a;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class a_2 {

    private final Dialog dialog;
    private final TextView title;
    private final TextView message;
    private final Button positive;
    private final Button negative;

    public a_2(Context context) {
        dialog = new Dialog(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        title = addView(layout, new TextView(context), android.R.id.title);
        message = addView(layout, new TextView(context), android.R.id.message);
        positive = addView(layout, new Button(context), android.R.id.button1);
        negative = addView(layout, new Button(context), android.R.id.button2);
        dialog.setContentView(layout);
    }

    private static <T extends TextView> T addView(LinearLayout layout, T view, int id) {
        view.setId(id);
        view.setVisibility(View.GONE);
        layout.addView(view);
        return view;
    }

    private static void show(TextView view, CharSequence text) {
        view.setText(text);
        view.setVisibility(View.VISIBLE);
    }

    /** Sets the title. */
    public a_2 a(CharSequence text) {
        show(title, text);
        return this;
    }

    /** Sets the message. */
    public a_2 b(CharSequence text) {
        show(message, text);
        return this;
    }

    /** Sets the first button. */
    public a_2 a(CharSequence text, View.OnClickListener listener) {
        show(positive, text);
        positive.setOnClickListener(listener);
        return this;
    }

    /** Sets the second button. */
    public a_2 b(CharSequence text, View.OnClickListener listener) {
        show(negative, text);
        negative.setOnClickListener(listener);
        return this;
    }

    /** Whether back or a touch outside closes it. */
    public a_2 a(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    /** Shows the dialog. */
    public void a() {
        dialog.show();
    }

    /** Dismisses the dialog. */
    public void b() {
        dialog.dismiss();
    }
}
