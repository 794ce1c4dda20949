package com.velnetia.fengshui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as its web layer does: MainActivity started by Robolectric, messages posted to
 * Capacitor's MessageHandler as Capacitor's JS posts them, and answers read from what the bridge
 * evaluates in the WebView.
 */
public class Ponte {

    /** Keeps every script the bridge evaluates; Robolectric's own shadow keeps only the last. */
    @Implements(WebView.class)
    public static class WebViewGravado extends ShadowWebView {
        static final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    private static final String PREFIXO = "window.Capacitor.fromNative(";
    public final ActivityController<MainActivity> controle;
    public final MainActivity activity;
    private final MessageHandler handler;
    private int ultimoId = 0;
    private ShadowActivity.PermissionsRequest recusado = null;

    public Ponte() {
        WebViewGravado.scripts.clear();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        controle = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controle.get();
        handler = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
    }

    /** Posts a call as Capacitor's JS does and gives back its callbackId. */
    public String chamar(String plugin, String metodo, String opcoes) {
        String id = String.valueOf(++ultimoId);
        handler.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\""
            + metodo + "\",\"options\":" + opcoes + ",\"type\":\"message\"}");
        return id;
    }

    public String ouvir(String plugin, String evento) {
        return chamar(plugin, "addListener", "{\"eventName\":\"" + evento + "\"}");
    }

    /** Runs what the main looper holds and gives back every answer sent so far for the callbackId. */
    public List<JSONObject> respostas(String id) {
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> lista = new ArrayList<>();
        for (String s : WebViewGravado.scripts) {
            if (!s.startsWith(PREFIXO)) continue;
            try {
                JSONObject r = new JSONObject(s.substring(PREFIXO.length(), s.length() - 1));
                if (id.equals(r.getString("callbackId"))) lista.add(r);
            } catch (JSONException e) {
                throw new AssertionError(s, e);
            }
        }
        return lista;
    }

    /** Waits, checking every 10 ms, up to ms of real time for pronto to hold. */
    public static void esperar(BooleanSupplier pronto, int ms) throws InterruptedException {
        for (int i = 0; i < ms / 10 && !pronto.getAsBoolean(); i++) Thread.sleep(10);
    }

    /** Waits, up to 5 s of real time, for the first answer to the callbackId. */
    public JSONObject resposta(String id) throws InterruptedException {
        esperar(() -> !respostas(id).isEmpty(), 5000);
        List<JSONObject> lista = respostas(id);
        if (lista.isEmpty()) throw new AssertionError("no answer to call " + id);
        return lista.get(0);
    }

    /** Waits for the call to resolve and gives back its data. */
    public JSONObject resolvida(String id) throws Exception {
        JSONObject r = resposta(id);
        assertTrue(r.toString(), r.getBoolean("success"));
        return r.optJSONObject("data");
    }

    /** Waits for the call to be rejected and gives back its error ("code" and "message"). */
    public JSONObject rejeitada(String id) throws Exception {
        JSONObject r = resposta(id);
        assertTrue(r.toString(), !r.getBoolean("success"));
        return r.getJSONObject("error");
    }

    /** Grants the location permissions to the app. */
    public void conceder() {
        shadowOf(activity.getApplication()).grantPermissions(
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Waits for the next permission request that a call starts and refuses it, as the system does. */
    public void recusarPedido() throws InterruptedException {
        ShadowActivity sombra = shadowOf(activity);
        esperar(() -> sombra.getLastRequestedPermission() != recusado, 5000);
        ShadowActivity.PermissionsRequest pedido = recusado = sombra.getLastRequestedPermission();
        int[] resultados = new int[pedido.requestedPermissions.length];
        Arrays.fill(resultados, PackageManager.PERMISSION_DENIED);
        Intent dados = new Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", pedido.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", resultados);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchActivityResult",
            ClassParameter.from(String.class, "@android:requestPermissions:"),
            ClassParameter.from(int.class, pedido.requestCode),
            ClassParameter.from(int.class, Activity.RESULT_OK),
            ClassParameter.from(Intent.class, dados),
            ClassParameter.from(String.class, "teste"));
    }
}
