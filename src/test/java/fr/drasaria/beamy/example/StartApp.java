package fr.drasaria.beamy.example;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.drasaria.beamy.Host;
import fr.drasaria.beamy.StartTest;

/**
 * The start command (see README): starts the stand-in back end and points the app at it, runs the
 * app in Robolectric, its host here, lets its start-up sync run, and prints the activity that shows
 * after the splash screen with the texts on its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Rule
    public Host host = new Host();

    @Test
    public void start() throws Exception {
        Activity shown = StartTest.Launcher.launch();
        Host.runJobs();
        Host.settle();
        System.out.println("Back end: " + host.backEnd.baseUrl());
        System.out.println("Showing: " + shown.getClass().getName());
        print(shown.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
