/*
 * Login screen with two tabbed panels. A parent signs in with email and password. A child first
 * looks up the children linked to a parent's email, picks one from a horizontal list and types a
 * four-digit PIN across four boxes. Network calls run on the single background executor and hand
 * every outcome back to the UI thread through mainHandler, and views are only touched there. Both
 * login paths build a JSON body and share realizarPeticionLogin, which stores the session and
 * cookies through SessionManager and opens MainActivity on success.
 */
package com.nortavel.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private TextView tabPapa, tabHijo;
    private LinearLayout panelPapa, panelHijo;
    private TextView txtErrorMessage;
    private ProgressBar loginProgress;

    // Formulario Padres
    private EditText etPapaEmail, etPapaPassword;
    private Button btnEntrarPapa;
    private TextView linkCrearCuenta;

    // Formulario Hijos
    private LinearLayout layoutHijoPaso1, layoutHijoPaso2Y3;
    private EditText etHijoPadreEmail;
    private Button btnBuscarHijos;
    private TextView btnVolverPaso1;
    private RecyclerView recyclerHijos;
    /**
     * Four boxes whose text getPin joins in order; their combined length drives both auto-submit
     * and validation.
     */
    private EditText pinBox1, pinBox2, pinBox3, pinBox4;
    private Button btnEntrarHijo;

    private SessionManager sessionManager;
    /**
     * Created anew on each successful lookup and null until then; checkAndSubmitHijo tests it
     * before asking it for a selection.
     */
    private HijoAdapter hijoAdapter;
    /**
     * Child whose id is sent with the PIN. It is set to the first child when the list appears,
     * replaced by the adapter's click callback, and read by checkAndSubmitHijo.
     */
    private HijoModel selectedHijo = null;

    /**
     * The single thread runs requests one at a time in submission order, so a second request
     * queues behind one still in flight. setLoading disables the buttons meanwhile. onDestroy
     * shuts it down, letting a request in flight finish.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Every background branch ends by posting here, so view updates and setLoading(false) run on
     * the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        sessionManager = new SessionManager(this);

        // initViews must run before the setup methods, since their listeners and
        // setupPinAutoAdvance's array capture the view fields, which are null until assigned.
        initViews();
        setupTabs();
        setupPapaLogin();
        setupHijoLogin();

        // Cargar email guardado si existe
        String savedEmail = sessionManager.getSavedParentEmail();
        // Only the child panel's email is prefilled, from the last lookup that returned children;
        // the parent email field starts blank.
        if (savedEmail != null && !savedEmail.isEmpty()) {
            etHijoPadreEmail.setText(savedEmail);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        executor.shutdown();
    }

    private void initViews() {
        tabPapa = findViewById(R.id.tabPapa);
        tabHijo = findViewById(R.id.tabHijo);
        panelPapa = findViewById(R.id.panelPapa);
        panelHijo = findViewById(R.id.panelHijo);
        txtErrorMessage = findViewById(R.id.txtErrorMessage);
        loginProgress = findViewById(R.id.loginProgress);

        etPapaEmail = findViewById(R.id.etPapaEmail);
        etPapaPassword = findViewById(R.id.etPapaPassword);
        btnEntrarPapa = findViewById(R.id.btnEntrarPapa);
        linkCrearCuenta = findViewById(R.id.linkCrearCuenta);

        layoutHijoPaso1 = findViewById(R.id.layoutHijoPaso1);
        layoutHijoPaso2Y3 = findViewById(R.id.layoutHijoPaso2Y3);
        etHijoPadreEmail = findViewById(R.id.etHijoPadreEmail);
        btnBuscarHijos = findViewById(R.id.btnBuscarHijos);
        btnVolverPaso1 = findViewById(R.id.btnVolverPaso1);
        recyclerHijos = findViewById(R.id.recyclerHijos);
        // Horizontal, non-reversed layout so the children sit side by side for selection.
        recyclerHijos.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        pinBox1 = findViewById(R.id.pinBox1);
        pinBox2 = findViewById(R.id.pinBox2);
        pinBox3 = findViewById(R.id.pinBox3);
        pinBox4 = findViewById(R.id.pinBox4);
        btnEntrarHijo = findViewById(R.id.btnEntrarHijo);
    }

    private void setupTabs() {
        tabPapa.setOnClickListener(v -> switchTab(true));
        tabHijo.setOnClickListener(v -> switchTab(false));
    }

    private void switchTab(boolean isPapa) {
        // Clearing the error first keeps a message raised on one tab from showing under the other.
        hideError();
        if (isPapa) {
            tabPapa.setBackgroundResource(R.drawable.bg_tab_active);
            tabPapa.setTextColor(getColor(R.color.primary));
            tabHijo.setBackground(null);
            tabHijo.setTextColor(getColor(R.color.text_secondary));

            panelPapa.setVisibility(View.VISIBLE);
            panelHijo.setVisibility(View.GONE);
        } else {
            tabHijo.setBackgroundResource(R.drawable.bg_tab_active);
            tabHijo.setTextColor(getColor(R.color.primary));
            tabPapa.setBackground(null);
            tabPapa.setTextColor(getColor(R.color.text_secondary));

            panelPapa.setVisibility(View.GONE);
            panelHijo.setVisibility(View.VISIBLE);
        }
    }

    private void setupPapaLogin() {
        btnEntrarPapa.setOnClickListener(v -> {
            String email = etPapaEmail.getText().toString().trim();
            // Both values are trimmed, so surrounding spaces in the password are dropped before
            // sending; an all-blank field counts as empty and never reaches the network.
            String password = etPapaPassword.getText().toString().trim();

            if (email.isEmpty() || password.isEmpty()) {
                showError("Por favor ingresa tu correo y contraseña.");
                return;
            }

            ejecutarLoginPadre(email, password);
        });

        linkCrearCuenta.setOnClickListener(v -> {
            // Opens the registration address with whatever app handles ACTION_VIEW; this activity
            // stays on the back stack.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConstants.URL_REGISTRO));
            startActivity(intent);
        });
    }

    private void setupHijoLogin() {
        btnBuscarHijos.setOnClickListener(v -> {
            buscarHijos();
        });

        btnVolverPaso1.setOnClickListener(v -> {
            // Going back to step 1 clears a half-typed PIN; selectedHijo and the adapter stay as
            // they are until the next successful search replaces them.
            layoutHijoPaso2Y3.setVisibility(View.GONE);
            layoutHijoPaso1.setVisibility(View.VISIBLE);
            clearPinBoxes();
            hideError();
        });

        // Configurar autoavance de cajas PIN
        setupPinAutoAdvance();

        btnEntrarHijo.setOnClickListener(v -> {
            checkAndSubmitHijo();
        });
    }

    private void setupPinAutoAdvance() {
        EditText[] boxes = {pinBox1, pinBox2, pinBox3, pinBox4};
        for (int i = 0; i < boxes.length; i++) {
            // Per-iteration copy so each listener knows its own box position.
            int index = i;
            boxes[i].addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void afterTextChanged(Editable s) {
                    // One character in a box moves focus right, e.g. a digit in box 2 (index 1)
                    // focuses box 3; the last box keeps focus.
                    if (s.length() == 1) {
                        if (index < boxes.length - 1) {
                            boxes[index + 1].requestFocus();
                        }
                    }
                    // Si el PIN está completo, validar
                    if (getPin().length() == 4) {
                        // This runs after every change in any box, so the fourth digit submits
                        // without pressing the button. Clears via setText("") also land here, but
                        // they leave fewer than four characters and do not submit.
                        checkAndSubmitHijo();
                    }
                }
            });

            boxes[i].setOnKeyListener((v, keyCode, event) -> {
                // Backspace on an already empty box steps back: focus moves to the previous box,
                // its text is erased, and returning true consumes the key. On a non-empty box, or
                // on box 1, false lets the EditText delete normally.
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (boxes[index].getText().length() == 0 && index > 0) {
                        boxes[index - 1].requestFocus();
                        boxes[index - 1].setText("");
                        return true;
                    }
                }
                return false;
            });
        }
    }

    private String getPin() {
        // Only the length of this string is checked, by both auto-submit and checkAndSubmitHijo,
        // not whether it holds digits.
        return pinBox1.getText().toString() +
               pinBox2.getText().toString() +
               pinBox3.getText().toString() +
               pinBox4.getText().toString();
    }

    private void clearPinBoxes() {
        pinBox1.setText("");
        pinBox2.setText("");
        pinBox3.setText("");
        pinBox4.setText("");
    }

    // =====================================================================
    //   Peticiones de Red
    // =====================================================================

    private void buscarHijos() {
        String email = etHijoPadreEmail.getText().toString().trim();
        if (email.isEmpty()) {
            showError("Escribe el correo del papá o mamá.");
            return;
        }

        hideError();
        setLoading(true);

        executor.execute(() -> {
            try {
                String query = "?email=" + URLEncoder.encode(email, "UTF-8");
                URL url = new URL(AppConstants.GET_HIJOS_API + query);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);

                // Only status 200 is parsed. Any other code gives the generic message. An
                // exception, such as an 8-second timeout or a body that is not a JSON array, is
                // shown with its own message.
                if (conn.getResponseCode() == 200) {
                    String responseText = readStream(conn.getInputStream());
                    // The body must be a JSON array of child objects. Missing fields fall back to
                    // optInt's 0 and optString's empty string.
                    JSONArray jsonArray = new JSONArray(responseText);
                    List<HijoModel> hijosList = new ArrayList<>();

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        hijosList.add(new HijoModel(
                                obj.optInt("id"),
                                obj.optString("nombre"),
                                obj.optString("nickname"),
                                obj.optString("sexo"),
                                obj.optString("avatar_color"),
                                obj.optString("foto_url")
                        ));
                    }

                    mainHandler.post(() -> {
                        setLoading(false);
                        // The email is saved only when at least one child comes back, so an
                        // address with no children never replaces the stored one.
                        if (hijosList.isEmpty()) {
                            showError("No se encontraron hijos registrados con esa cuenta.");
                        } else {
                            sessionManager.saveParentEmail(email);
                            mostrarSelectorHijos(hijosList);
                        }
                    });
                } else {
                    mainHandler.post(() -> {
                        setLoading(false);
                        showError("Error al consultar la cuenta. Verifica tu conexión.");
                    });
                }
                conn.disconnect();
            } catch (Exception e) {
                mainHandler.post(() -> {
                    setLoading(false);
                    showError("Error de conexión: " + e.getMessage());
                });
            }
        });
    }

    /**
     * Called only with a non-empty list, because buscarHijos checks first, so hijos.get(0) cannot
     * fail here.
     */
    private void mostrarSelectorHijos(List<HijoModel> hijos) {
        layoutHijoPaso1.setVisibility(View.GONE);
        layoutHijoPaso2Y3.setVisibility(View.VISIBLE);

        // Preseleccionar al primero
        selectedHijo = hijos.get(0);

        // Switching child also resets the PIN, so digits typed for one child are never sent with
        // another child's id.
        hijoAdapter = new HijoAdapter(hijos, hijo -> {
            selectedHijo = hijo;
            clearPinBoxes();
            pinBox1.requestFocus();
            // Habilitamos el botón
            btnEntrarHijo.setEnabled(true);
        });

        recyclerHijos.setAdapter(hijoAdapter);

        btnEntrarHijo.setEnabled(true);
        pinBox1.requestFocus();
    }

    private void checkAndSubmitHijo() {
        // Falls back to the adapter's own selection while selectedHijo is null. With no adapter
        // yet, because no lookup has succeeded, the next check reports that no child is chosen.
        if (selectedHijo == null && hijoAdapter != null) {
            selectedHijo = hijoAdapter.getSelectedHijo();
        }

        if (selectedHijo == null) {
            showError("Por favor selecciona un hijo.");
            return;
        }

        String pin = getPin();
        if (pin.length() != 4) {
            showError("Por favor ingresa tu PIN de 4 dígitos.");
            return;
        }

        ejecutarLoginHijo(selectedHijo.getId(), pin);
    }

    private void ejecutarLoginPadre(String email, String password) {
        hideError();
        setLoading(true);

        // The body is built off the UI thread, and realizarPeticionLogin then runs on this same
        // executor thread; a failure while building the JSON is reported here.
        executor.execute(() -> {
            try {
                JSONObject postData = new JSONObject();
                postData.put("rol", "padre");
                postData.put("email", email);
                postData.put("password", password);

                realizarPeticionLogin(postData, "padre");
            } catch (Exception e) {
                mainHandler.post(() -> {
                    setLoading(false);
                    showError("Error: " + e.getMessage());
                });
            }
        });
    }

    private void ejecutarLoginHijo(int hijoId, String pin) {
        hideError();
        setLoading(true);

        executor.execute(() -> {
            try {
                JSONObject postData = new JSONObject();
                postData.put("rol", "hijo");
                postData.put("hijo_id", hijoId);
                postData.put("pin", pin);

                realizarPeticionLogin(postData, "hijo");
            } catch (Exception e) {
                mainHandler.post(() -> {
                    setLoading(false);
                    showError("Error: " + e.getMessage());
                });
            }
        });
    }

    /**
     * Runs on the executor thread and blocks on the network, posting each outcome to mainHandler.
     * rol is stored in the session and decides whether a failure also resets the PIN boxes.
     */
    private void realizarPeticionLogin(JSONObject postData, String rol) {
        try {
            URL url = new URL(AppConstants.LOGIN_API);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; UTF-8");
            conn.setDoOutput(true);
            // Ten-second connect and read limits; exceeding either throws into the outer catch.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

            try (OutputStream os = conn.getOutputStream()) {
                byte[] input = postData.toString().getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }

            int responseCode = conn.getResponseCode();
            // Codes 200–399 are read from the normal stream and others from the error stream, so a
            // server's JSON error body can still be shown. A null stream gives "", which the
            // JSONObject parse rejects, and the outer catch reports that as a communication error.
            String responseText = readStream(responseCode >= 200 && responseCode < 400 ? conn.getInputStream() : conn.getErrorStream());

            // Recolectar todas las cabeceras Set-Cookie para guardarlas en la sesión
            StringBuilder cookieBuilder = new StringBuilder();
            Map<String, List<String>> headerFields = conn.getHeaderFields();
            // The header name is matched exactly as "Set-Cookie"; with no such header the saved
            // cookie string is empty.
            if (headerFields != null && headerFields.containsKey("Set-Cookie")) {
                List<String> cookies = headerFields.get("Set-Cookie");
                if (cookies != null) {
                    for (String cookie : cookies) {
                        // Tomar hasta el primer punto y coma
                        String[] parts = cookie.split(";");
                        // Only the name=value part is kept, each followed by "; ", e.g. "a=1;
                        // Path=/" and "b=2; HttpOnly" give "a=1; b=2; " with a trailing separator.
                        cookieBuilder.append(parts[0]).append("; ");
                    }
                }
            }

            JSONObject json = new JSONObject(responseText);
            // A missing success flag counts as a failed login.
            if (json.optBoolean("success", false)) {
                int userId = json.optInt("user_id");
                String nombre = json.optString("nombre");
                String redirectUrl = json.optString("redirect_url");

                mainHandler.post(() -> {
                    setLoading(false);
                    // The session is stored first, then the token sync runs, then MainActivity
                    // opens with redirect_url as target_url. finish() removes this screen, so back
                    // does not return to login.
                    sessionManager.saveSession(rol, userId, nombre, cookieBuilder.toString());

                    // Sincronizar el token de notificaciones con el servidor
                    FirebaseTokenHelper.syncTokenWithServer(LoginActivity.this);

                    Toast.makeText(LoginActivity.this, "¡Bienvenido, " + nombre + "!", Toast.LENGTH_SHORT).show();

                    // Abrir la pantalla principal
                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    intent.putExtra("target_url", redirectUrl);
                    startActivity(intent);
                    finish();
                });
            } else {
                // The server's error text is shown when present, otherwise the default.
                String errMsg = json.optString("error", "Credenciales incorrectas.");
                mainHandler.post(() -> {
                    setLoading(false);
                    showError(errMsg);
                    // For a child, a rejected login empties the PIN boxes and refocuses the first
                    // one; parent fields are kept as typed.
                    if ("hijo".equals(rol)) {
                        clearPinBoxes();
                        pinBox1.requestFocus();
                    }
                });
            }
        } catch (Exception e) {
            mainHandler.post(() -> {
                setLoading(false);
                showError("Error de comunicación: " + e.getMessage());
            });
        }
    }

    private void setLoading(boolean isLoading) {
        // Brackets every request: the progress bar shows and all three submit buttons are disabled
        // until a posted result calls this with false.
        loginProgress.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        btnEntrarPapa.setEnabled(!isLoading);
        btnEntrarHijo.setEnabled(!isLoading);
        btnBuscarHijos.setEnabled(!isLoading);
    }

    private void showError(String message) {
        txtErrorMessage.setText(message);
        txtErrorMessage.setVisibility(View.VISIBLE);
    }

    private void hideError() {
        txtErrorMessage.setVisibility(View.GONE);
    }

    private String readStream(InputStream stream) throws Exception {
        // A null stream yields an empty string instead of throwing.
        if (stream == null) return "";
        BufferedReader br = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        StringBuilder resp = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) {
            // Lines are appended without separators, so a body like "{\n}" becomes "{}"; line
            // breaks in the body are lost.
            resp.append(line);
        }
        br.close();
        return resp.toString();
    }
}
