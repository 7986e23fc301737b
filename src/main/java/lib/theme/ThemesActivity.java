/*
 * Shows eight colored buttons, each of which saves one Theme constant as the theme preference.
 * Each button_N_onclick handler stores its constant through Theme.setThemePref and then finishes
 * the activity with RESULT_OK and an intent whose action is ACTION_CHANGED. Button colors are set
 * in code, and they must match the handlers by index so that each button shows the theme it saves.
 */
package lib.theme;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class ThemesActivity extends AppCompatActivity
{
    public final static String ACTION_CHANGED = "ACTION_CHANGED";

    public final static int REQUEST_CODE = 9929;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_themes);

        setButtonColors();
    }

    /**
     * Buttons 0 to 6 take holo color resources, while button 7 parses the same Theme constant its
     * handler saves. A change to one side must be mirrored in the matching button_N_onclick.
     */
    void setButtonColors()
    {
        findViewById(R.id.button_0).setBackgroundColor(getResources().getColor(R.color.holo_blue_dark));
        findViewById(R.id.button_1).setBackgroundColor(getResources().getColor(R.color.holo_orange_light));
        findViewById(R.id.button_2).setBackgroundColor(getResources().getColor(R.color.holo_green_dark));
        findViewById(R.id.button_3).setBackgroundColor(getResources().getColor(R.color.holo_orange_dark));
        findViewById(R.id.button_4).setBackgroundColor(getResources().getColor(R.color.holo_red_dark));
        findViewById(R.id.button_5).setBackgroundColor(getResources().getColor(R.color.holo_gray_light));
        findViewById(R.id.button_6).setBackgroundColor(getResources().getColor(R.color.holo_purple));
        findViewById(R.id.button_7).setBackgroundColor(Color.parseColor(Theme.ThemeOrange2));
    }

    public void button_0_onclick(View view)
    {
        // The application context is used only to reach the default shared preferences. Those are
        // the same for every context of the app.
        Theme.setThemePref(getApplicationContext(), Theme.ThemeBlue);
        setResult();
    }

    public void button_1_onclick(View view)
    {
        Theme.setThemePref(getApplicationContext(), Theme.ThemeYellow);
        setResult();
    }

    public void button_2_onclick(View view)
    {
        Theme.setThemePref(getApplicationContext(), Theme.ThemeGreen);
        setResult();
    }

    public void button_3_onclick(View view)
    {
        Theme.setThemePref(getApplicationContext(), Theme.ThemeOrange);
        setResult();
    }

    public void button_4_onclick(View view)
    {
        Theme.setThemePref(getApplicationContext(), Theme.ThemeRed);
        setResult();
    }

    public void button_5_onclick(View view)
    {
        Theme.setThemePref(getApplicationContext(), Theme.ThemeGray);
        setResult();
    }

    public void button_6_onclick(View view)
    {
        Theme.setThemePref(getApplicationContext(), Theme.ThemePurple);
        setResult();
    }

    public void button_7_onclick(View view)
    {
        Theme.setThemePref(getApplicationContext(), Theme.ThemeOrange2);
        setResult();
    }

    /**
     * This overloads the framework setResult. The result must be set before finish so the caller
     * receives RESULT_OK along with the ACTION_CHANGED intent.
     */
    void setResult()
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_CHANGED);
        setResult(RESULT_OK, intent);
        finish();
    }
}
