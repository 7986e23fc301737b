/*
 * Shows live logcat output inside a fragment. onCreateView starts a background task that runs the
 * logcat process, drops lines containing three tags and posts each remaining line to the UI
 * thread, where it is checked against the filter field and appended. _cancel, process and reader
 * are shared between the UI thread and that task, and stopLogging ends the loop through them. The
 * static showDebugging and stopDebuggin add and remove one shared instance; stopDebuggin
 * dereferences _debugFragment, so showDebugging must have run first.
 */
package lib.debug;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import bolts.Task;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;

public class DebugFragment extends Fragment
{
    @BindView(R.id.scrollView)
    ScrollView scrollView;
    @BindView(R.id.text_message)
    TextView text_message;
    @BindView(R.id.text_filter)
    EditText text_filter;
    @BindView(R.id.button_scroll)
    Button button_scroll;

    /**
     * volatile so the background loop sees the write made on the UI thread.
     */
    volatile boolean _cancel;
    Process process;
    BufferedReader reader;

    public void stopLogging()
    {
        _cancel = true;
        // Ends the logcat process, which closes its output, so a waiting readLine returns.
        if (process != null)
            process.destroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_debug, container, false);
        ButterKnife.bind(this, view);

        // Jumps to the newest output at the bottom.
        button_scroll.setOnClickListener((v) ->
        {
            scrollView.fullScroll(View.FOCUS_DOWN);
        });

        // readLine blocks until logcat emits a line, so the loop runs on a background executor.
        // Text view updates go through post(). A view made again logs again.
        _cancel = false;
        Task.call(() ->
        {
            try
            {
                process = Runtime.getRuntime().exec("logcat");
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                // Each line is appended followed by two separators, leaving a blank line between
                // entries.
                String separator = System.getProperty("line.separator");
                while (true)
                {
                    String line = reader.readLine();
                    if (line == null)
                        break;

                    // These tags are skipped before posting, so they never reach the UI thread.
                    if (line.contains("WhisperLink") || line.contains("ViewRootImpl")
                            || line.contains("PlayerDeviceImpl"))
                       continue;

                    text_message.post(() ->
                    {
                        // The filter is read when the post runs, so a change affects only lines
                        // arriving afterwards; text already shown is not filtered again.
                        String filter = text_filter.getText().toString();
                        // An empty filter shows every line.
                        if (filter.equals("") || line.contains(filter))
                        {
                            // Caps memory: past 160000 characters, the first 130000 are dropped.
                            // For example, 160010 characters become the last 30010 plus a marker
                            // line, and then the new line is appended.
                            if (text_message.getText().length() > 160000)
                            {
                                text_message.setText(text_message.getText().toString()
                                        .substring(130000) + "==============\n"); //chuck some already printed characters
                            }

                            text_message.append(line + separator + separator);
                        }
                    });

                    // The 10 ms pause caps the loop at about 100 lines per second.
                    Thread.sleep(10);

                    // The flag is checked only after a line arrives, so cancelling also relies on
                    // destroy making readLine return.
                    if (_cancel)
                        break;
                }
            }
            catch (IOException e)
            {
                // Errors are only printed, and the task completes with null either way.
                e.printStackTrace();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }

            return null;
        }, Task.BACKGROUND_EXECUTOR);

        return view;
    }

    static DebugFragment _debugFragment;

    public static void showDebugging(AppCompatActivity activity, int layoutId)
    {
        // The manager check catches a DebugFragment that was added without this static field, such
        // as one restored after the activity was recreated, and adds no duplicate.
        if (_debugFragment == null) //check for duplicate fragment
        {
            FragmentManager fragmentManagerCheckDuplicate = activity.getSupportFragmentManager();
            for (Fragment f : fragmentManagerCheckDuplicate.getFragments())
            {
                if (f instanceof DebugFragment)
                    return;
            }

            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            FragmentTransaction t = fragmentManager.beginTransaction();
            // The assignment inside add records the new instance in the static field.
            t.add(layoutId, _debugFragment = new DebugFragment(), "fragment_main");
            // Allows the commit after the state has been saved without throwing, at the cost of
            // the change possibly being lost on restore.
            t.commitAllowingStateLoss();
        }

        else if (_debugFragment != null)
        {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            FragmentTransaction t = fragmentManager.beginTransaction();
            // Removing and then re-adding the same instance in one transaction places it in the
            // given container, which may belong to a different activity.
            t.remove(_debugFragment);

            t.add(layoutId, _debugFragment, "fragment_main");
            t.commitAllowingStateLoss();
        }
    }

    public static void stopDebuggin(AppCompatActivity activity)
    {
        // Logging is stopped before the fragment is removed.
        _debugFragment.stopLogging();

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction t = fragmentManager.beginTransaction();
        t.remove(_debugFragment);
        t.commitAllowingStateLoss();

        // Cleared so the next showDebugging creates a fresh instance.
        _debugFragment = null;
    }

    @Override
    public void onDestroyView()
    {
        // Ends the logcat loop and its process once the view is torn down.
        stopLogging();
        super.onDestroyView();
    }
}
