package com.uni.passageiro;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void signedOutLaunchShowsTheWizardsFirstStep() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Olá, bem-vindo ao UNI", ((TextView) activity.findViewById(R.id.txt_title)).getText().toString());
        assertEquals("Vamos começar?", ((TextView) activity.findViewById(R.id.btn_go)).getText().toString());
        assertEquals(5, ((LinearLayout) activity.findViewById(R.id.layoutDots)).getChildCount());
    }
}
