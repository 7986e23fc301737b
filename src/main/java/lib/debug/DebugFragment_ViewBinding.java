package lib.debug;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class DebugFragment_ViewBinding<T extends DebugFragment> implements Unbinder {
    protected T target;

    @UiThread
    public DebugFragment_ViewBinding(T target, View source) {
        this.target = target;

        target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'scrollView'", ScrollView.class);
        target.text_message = Utils.findRequiredViewAsType(source, R.id.text_message, "field 'text_message'", TextView.class);
        target.text_filter = Utils.findRequiredViewAsType(source, R.id.text_filter, "field 'text_filter'", EditText.class);
        target.button_scroll = Utils.findRequiredViewAsType(source, R.id.button_scroll, "field 'button_scroll'", Button.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.scrollView = null;
        target.text_message = null;
        target.text_filter = null;
        target.button_scroll = null;

        this.target = null;
    }
}
