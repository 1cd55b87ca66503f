/*
 * Checks, under Robolectric, how each page load runs two JavaScript bridges: the one bundled in
 * the app's assets and a copy saved in the app's files directory. The tests build fake bridges
 * with puente and either write them to the saved file or serve them from ServidorLocal. They then
 * open a Pagina and compare the scripts its WebView evaluated. The tests cover three things: the
 * order of the two bridges, saving a served bridge for the next load, and keeping the old copy
 * when an answer is rejected.
 */
package app.lordaza;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PuenteTest {
    private static Path guardado() { return new File(RuntimeEnvironment.getApplication().getFilesDir(), "fd-nativo-web.js").toPath(); }

    private static String puente(String cabecera, int largo) {
        // The header comes first, then a line naming window.__fdNativo. Padding adds 11-character
        // lines until the length reaches largo, so a largo of 0 adds none.
        StringBuilder s = new StringBuilder(cabecera + "\nwindow.__fdNativo = window.__fdNativo || {};\n");
        while (s.length() < largo) s.append("// relleno\n");
        return s.toString();
    }

    private static String bundled() throws Exception {
        return new String(RuntimeEnvironment.getApplication().getAssets().open("public/fd-nativo.js").readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The bridges that one page load runs, in order. */
    private static List<String> cargarPagina() {
        Pagina p = Pagina.abrir();
        // The script list also holds scripts from earlier loads, so only those added after this
        // count belong to this load.
        int antes = p.scripts().size();
        // Fires the client's onPageFinished with the last loaded URL, as a finished load would.
        shadowOf(p.webView).getWebViewClient().onPageFinished(p.webView, shadowOf(p.webView).getLastLoadedUrl());
        p.esperar();
        return p.scripts().subList(antes, p.scripts().size());
    }

    @Test public void cadaCargaCorreLosDosPuentesElDeVersionMayorPrimero() throws Exception {
        String nuevo = puente("// fd-nativo-version: 7", 0);
        Files.write(guardado(), nuevo.getBytes(StandardCharsets.UTF_8));
        assertEquals(List.of(nuevo, bundled()), cargarPagina());

        String viejo = puente("// sin version", 0);
        Files.write(guardado(), viejo.getBytes(StandardCharsets.UTF_8));
        assertEquals(List.of(bundled(), viejo), cargarPagina());
    }

    @Test public void elPuentePublicadoSeGuardaYCorrePrimeroEnLaSiguienteApertura() throws Exception {
        String publicado = puente("// fd-nativo-version: 2", 2500);
        try (ServidorLocal s = new ServidorLocal("/android/fd-nativo.js", 200, publicado)) {
            Pagina.abrir();
            s.esperarPedido();
            // Polls up to 100 times, 50 ms apart (about 5 seconds), for the saved file to appear
            // before the server closes.
            for (int i = 0; i < 100 && !Files.exists(guardado()); i++) Thread.sleep(50);
        }
        assertEquals(publicado, new String(Files.readAllBytes(guardado()), StandardCharsets.UTF_8));
        assertEquals(publicado, cargarPagina().get(0));
    }

    @Test public void loQueNoEsUnPuenteNoPisaLaCopiaAnterior() throws Exception {
        String copia = puente("// fd-nativo-version: 1", 0);
        Files.write(guardado(), copia.getBytes(StandardCharsets.UTF_8));
        // Each case changes one thing: a 404 status, a 500-character body, no __fdNativo, version
        // 0, or no version header.
        Object[][] casos = {
            {404, puente("// fd-nativo-version: 3", 2500)},
            {200, puente("// fd-nativo-version: 3", 500)},
            {200, puente("// fd-nativo-version: 3", 2500).replace("__fdNativo", "otro")},
            {200, puente("// fd-nativo-version: 0", 2500)},
            {200, puente("// sin version", 2500)},
        };
        for (Object[] c : casos) {
            try (ServidorLocal s = new ServidorLocal("/android/fd-nativo.js", (Integer) c[0], (String) c[1])) {
                Pagina.abrir();
                s.esperarPedido();
            }
            // The first 25 characters hold the header, so the message names the failing case.
            assertEquals("case " + c[0] + " " + ((String) c[1]).substring(0, 25), copia,
                    new String(Files.readAllBytes(guardado()), StandardCharsets.UTF_8));
        }
    }
}
