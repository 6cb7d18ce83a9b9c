/*
 * Robolectric tests of the login screen against the local PHP server that Backend starts. They
 * cover the parent tab with email and password, and the child tab that searches children by parent
 * email and signs in with a four-digit PIN. They also cover the registration link and the avatar
 * rows of the child list. Tests that reach the server click a button and run the main looper until
 * the progress view is gone or another condition holds, then check the started intent, the saved
 * session and the error text.
 */
package com.nortavel.app;

import static com.nortavel.app.Backend.submit;
import static com.nortavel.app.Backend.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        // Starts the server only for the first test; later calls return at once because the base
        // URL property is already set.
        Backend.start();
        activity = Robolectric.setupActivity(LoginActivity.class);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /**
     * Null while the error view is hidden, so assertNull checks that no error is showing, not that
     * the text is empty.
     */
    private String error() {
        TextView error = (TextView) view(R.id.txtErrorMessage);
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }

    @Test
    public void opensOnParentTabAndTabsSwitchPanelsAndClearTheError() {
        assertEquals(View.VISIBLE, view(R.id.panelPapa).getVisibility());
        assertEquals(View.GONE, view(R.id.panelHijo).getVisibility());

        view(R.id.tabHijo).performClick();
        assertEquals(View.GONE, view(R.id.panelPapa).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.panelHijo).getVisibility());
        view(R.id.btnBuscarHijos).performClick();
        assertEquals("Escribe el correo del papá o mamá.", error());

        // Switching back to the parent tab must also hide the error raised on the child tab.
        view(R.id.tabPapa).performClick();
        assertEquals(View.VISIBLE, view(R.id.panelPapa).getVisibility());
        assertNull(error());
    }

    @Test
    public void parentLoginSavesTheSessionAndOpensMainWithTheRedirectUrl() throws Exception {
        Intent started = Backend.loginPadre();

        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(AppConstants.URL_PADRE, started.getStringExtra("target_url"));
        assertEquals("¡Bienvenido, Ana!", ShadowToast.getTextOfLatestToast());
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        assertEquals("padre", session.getUserRole());
        assertEquals(1, session.getUserId());
        // The server answers with a PHP session cookie, which the login stores as its cookie
        // string and MainActivity later gives to the WebView.
        assertTrue(session.getCookies().startsWith("PHPSESSID="));
    }

    @Test
    public void parentLoginShowsTheServersErrorAndAsksForEmptyFields() throws Exception {
        // With the password left blank the screen refuses before any request; the second submit
        // then reaches the server and shows its wording.
        type(activity, R.id.etPapaEmail, "ana@example.com");
        submit(activity, R.id.btnEntrarPapa);
        assertEquals("Por favor ingresa tu correo y contraseña.", error());

        type(activity, R.id.etPapaPassword, "mala");
        submit(activity, R.id.btnEntrarPapa);
        assertEquals("Correo o contraseña incorrectos.", error());
        // A failed login must neither start MainActivity nor save a session.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(new SessionManager(activity).isLoggedIn());
    }

    @Test
    public void createAccountLinkOpensTheRegistrationPage() {
        view(R.id.linkCrearCuenta).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(AppConstants.URL_REGISTRO, started.getDataString());
    }

    private RecyclerView buscarHijos(String email) throws Exception {
        view(R.id.tabHijo).performClick();
        type(activity, R.id.etHijoPadreEmail, email);
        submit(activity, R.id.btnBuscarHijos);
        RecyclerView list = (RecyclerView) view(R.id.recyclerHijos);
        // Without an item animator, selection changes are applied without pending animations, so
        // the idle that follows leaves the rows in their final state.
        list.setItemAnimator(null);
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    private String nombre(RecyclerView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.txtHijoNombre)).getText().toString();
    }

    @Test
    public void searchListsTheChildrenWithTheFirstSelectedAndRemembersTheEmail() throws Exception {
        RecyclerView list = buscarHijos("ana@example.com");

        assertEquals(View.VISIBLE, view(R.id.layoutHijoPaso2Y3).getVisibility());
        assertEquals(2, list.getChildCount());
        assertEquals("Sofía", nombre(list, 0));
        assertTrue(list.getChildAt(0).isSelected());
        assertFalse(list.getChildAt(1).isSelected());

        activity = Robolectric.setupActivity(LoginActivity.class);
        assertEquals("ana@example.com", ((TextView) view(R.id.etHijoPadreEmail)).getText().toString());
        buscarHijos("luis@example.com");
        assertEquals("No se encontraron hijos registrados con esa cuenta.", error());
    }

    /** Types each digit into the focused box, as the boxes move the focus on. */
    private void typePin(String pin) {
        // Each digit goes to whichever box has the focus, so a box that failed to pass the focus
        // on would receive every digit.
        for (char digit : pin.toCharArray()) {
            ((EditText) activity.getWindow().getDecorView().findFocus()).setText(String.valueOf(digit));
        }
    }

    @Test
    public void childLoginWithTheChosenChildAndPinOpensMain() throws Exception {
        RecyclerView list = buscarHijos("ana@example.com");
        list.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.getChildAt(1).isSelected());
        assertFalse(list.getChildAt(0).isSelected());

        typePin("5678");
        // No button is pressed: the fourth digit alone must send the PIN, and the test waits until
        // an activity has been started.
        Backend.await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(AppConstants.URL_HIJO, shadowOf(activity).getNextStartedActivity().getStringExtra("target_url"));
        SessionManager session = new SessionManager(activity);
        assertEquals("hijo", session.getUserRole());
        assertEquals(12, session.getUserId());
    }

    @Test
    public void wrongPinShowsTheServersErrorAndEmptiesThePinAndVolverGoesBack() throws Exception {
        buscarHijos("ana@example.com");
        EditText[] boxes = {(EditText) view(R.id.pinBox1), (EditText) view(R.id.pinBox2),
                (EditText) view(R.id.pinBox3), (EditText) view(R.id.pinBox4)};
        boxes[0].setText("9");
        assertTrue(boxes[1].isFocused());
        // Delete in the empty second box must move the focus back and clear the first box.
        boxes[1].dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertTrue(boxes[0].isFocused());
        assertEquals("", boxes[0].getText().toString());

        typePin("0000");
        Backend.await(() -> error() != null);
        assertEquals("PIN incorrecto.", error());
        // Joining the first and last boxes checks in one assertion that both were emptied after
        // the wrong PIN.
        assertEquals("", boxes[0].getText().toString() + boxes[3].getText());
        assertTrue(boxes[0].isFocused());

        view(R.id.btnVolverPaso1).performClick();
        assertEquals(View.VISIBLE, view(R.id.layoutHijoPaso1).getVisibility());
        assertEquals(View.GONE, view(R.id.layoutHijoPaso2Y3).getVisibility());
    }

    @Test
    public void childRowShowsTheInitialOrAQuestionMarkAndFallsBackToTheDefaultAvatar() {
        RecyclerView list = (RecyclerView) view(R.id.recyclerHijos);
        // A lowercase name with a valid hex color, then an empty name with a string that is not a
        // color, so both the initial and its fallbacks are reached.
        list.setAdapter(new HijoAdapter(Arrays.asList(
                new HijoModel(1, "sofía", "", "", "#FF7043", ""),
                new HijoModel(2, "", "", "", "no es color", "")), null));
        // Forces a layout pass so the adapter binds both rows before getChildAt is called; 1000 by
        // 1000 leaves room for the two rows.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);

        View first = list.getChildAt(0);
        View second = list.getChildAt(1);
        assertEquals("S", ((TextView) first.findViewById(R.id.txtAvatarInitial)).getText().toString());
        assertTrue(first.findViewById(R.id.avatarContainer).getBackground() instanceof GradientDrawable);
        assertEquals("?", ((TextView) second.findViewById(R.id.txtAvatarInitial)).getText().toString());
        FrameLayout avatar = second.findViewById(R.id.avatarContainer);
        // The unparseable color keeps the circle_avatar drawable instead of a generated
        // GradientDrawable.
        assertEquals(R.drawable.circle_avatar, shadowOf(avatar.getBackground()).getCreatedFromResId());
    }
}
