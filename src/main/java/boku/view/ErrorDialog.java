/*
 * Builds a vertical, centred layout that holds a message and one button, keeps it for the object's
 * life and hands it out through getView. Each press of the button calls onButtonClick, which a
 * subclass implements.
 */
package boku.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An error screen: the message and one button, whose press calls onButtonClick.
 */
public abstract class ErrorDialog {
    /**
     * This is not an Android Dialog, only a layout that the caller must place on screen itself.
     */
    private final LinearLayout view;

    public ErrorDialog(Context context, String message, String buttonText) {
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setGravity(Gravity.CENTER);

        TextView text = new TextView(context);
        text.setText(message);
        view.addView(text);

        Button button = new Button(context);
        button.setText(buttonText);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClick();
            }
        });
        view.addView(button);
    }

    /**
     * @return the same view on every call
     */
    public View getView() {
        return view;
    }

    public abstract void onButtonClick();
}
