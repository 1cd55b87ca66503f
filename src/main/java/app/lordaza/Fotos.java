package app.lordaza;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/** Cache local de avatares (fotos de perfil y de grupo), recortados en círculo. Si no hay foto, se
 *  pinta con las iniciales sobre un color fijo derivado de la clave (colorDe + inicialesDe). */
final class Fotos {

    /**
     * Side in pixels of every avatar produced here; circulo, conTexto and logo all return LADO x
     * LADO bitmaps.
     */
    static final int LADO = 160;
    private Fotos() {}

    private static File dir(Context c) {
        File d = new File(c.getFilesDir(), "fotos");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    private static File archivo(Context c, String clave) {
        String nombre = String.valueOf(clave).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]", "_");
        return new File(dir(c), nombre + ".png");
    }

    /** Guarda o actualiza (o borra, si vino vacía) el avatar de esa clave. */
    static void guardar(Context c, String clave, String uriDataOUrl) {
        File f = archivo(c, clave);
        // Only null or empty input deletes the file. The result of delete is not checked.
        if (uriDataOUrl == null || uriDataOUrl.isEmpty()) { f.delete(); return; }   // sin foto → cae a las iniciales
        Bitmap b = null;
        if (uriDataOUrl.startsWith("data:")) {                                      // foto embebida en base64
            int coma = uriDataOUrl.indexOf(',');
            // The comma must have at least one character before it. Everything after it is decoded
            // as base64, whatever media type the header names. Bad base64 throws and is swallowed,
            // and bytes that are not an image decode to null.
            if (coma > 0) {
                try {
                    byte[] bytes = Base64.decode(uriDataOUrl.substring(coma + 1), Base64.DEFAULT);
                    b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                } catch (Exception ignored) {}
            }
        } else if (uriDataOUrl.startsWith("https://")) {                            // foto remota
            b = bajar(uriDataOUrl, 6000);
        }
        // A failed decode or download returns here, so the avatar already cached for this key is
        // kept.
        if (b == null) return;
        escribir(f, circulo(b));
    }

    /** Primero intenta leer del cache local; si no está y hay URL, la baja con timeout corto y la
     *  guarda en el cache. Si no hay foto, devuelve las iniciales. */
    static Bitmap dePersona(Context c, String email, String nombre, String fotoUrl) {
        // The cache key is "e:" plus the email; archivo lowercases it again, so case never selects
        // a different file.
        String clave = email == null ? "" : email.toLowerCase(Locale.ROOT);
        // With no email there is no cache read and no download. iniciales gets an empty correo, so
        // the color comes from the name.
        if (!clave.isEmpty()) {
            Bitmap b = leida(c, "e:" + clave);
            if (b != null) return b;
            if (fotoUrl != null && fotoUrl.startsWith("https://")) {
                // The connect and read timeouts are 3 s each. This runs on the caller's thread.
                Bitmap dl = bajar(fotoUrl, 3000);   // timeout corto: la descarga es bloqueante
                // The downloaded photo is persisted, so the next call is served from disk without
                // network.
                if (dl != null) { Bitmap cir = circulo(dl); escribir(archivo(c, "e:" + clave), cir); return cir; }
            }
        }
        return iniciales(nombre, clave);
    }

    static Bitmap deGrupo(Context c, String chatId, String nombreGrupo, String fotoGrupo) {
        // Group photos are only read from the cache here; nothing is downloaded for groups.
        if (chatId != null && !chatId.isEmpty()) {
            Bitmap b = leida(c, "g:" + chatId);
            if (b != null) return b;
        }
        // Any non-blank fotoGrupo is drawn as text, not loaded as an image. The color uses chatId
        // when it is not null, even if it is empty.
        if (fotoGrupo != null && !fotoGrupo.trim().isEmpty())   // texto del grupo sobre fondo translúcido
            return conTexto(fotoGrupo.trim(), colorDe(chatId == null ? nombreGrupo : chatId), true);
        return iniciales(nombreGrupo, chatId);
    }

    /** El ícono de la app (el redondo si existe) como bitmap de LADO x LADO. */
    static Bitmap logo(Context c) {
        try {
            Drawable d = ContextCompat.getDrawable(c, R.mipmap.ic_launcher_round);
            if (d == null) d = ContextCompat.getDrawable(c, R.mipmap.ic_launcher);
            // Returns null when neither icon resolves or drawing throws, so callers must handle
            // null.
            if (d == null) return null;
            Bitmap b = Bitmap.createBitmap(LADO, LADO, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(b);
            d.setBounds(0, 0, LADO, LADO);
            d.draw(cv);
            return b;
        } catch (Exception e) { return null; }
    }

    /* ─── Color e iniciales ─── */

    private static final int[] COLORES = {
        0xFFE5613A, 0xFF2E6BEA, 0xFF1E8E55, 0xFF8B5BE0,
        0xFFC77A12, 0xFF0E7490, 0xFFB4306B, 0xFF4D7C0F
    };

    /**
     * This is a 31-multiplier string hash kept to 32 unsigned bits, so h stays non-negative and
     * the index falls in 0..7. Input is trimmed and lowercased first. Example: "ab" gives 97*31+98
     * = 3105, and 3105 % 8 = 1, so the color is 0xFF2E6BEA. Null hashes "?" (63), giving
     * COLORES[7].
     */
    static int colorDe(String s) {
        String k = s == null ? "?" : s.trim().toLowerCase(Locale.ROOT);
        long h = 0;
        for (int i = 0; i < k.length(); i++) h = (h * 31 + k.charAt(i)) & 0xFFFFFFFFL;
        return COLORES[(int) (h % COLORES.length)];
    }

    static String inicialesDe(String nombre, String correo) {
        String n = nombre == null ? "" : nombre.trim();
        // With no name, the local part of the email is used, with runs of . _ - read as spaces.
        // "ana.perez@…" becomes "ana perez", which gives "AP".
        if (n.isEmpty() && correo != null) n = correo.split("@")[0].replaceAll("[._-]+", " ");
        StringBuilder out = new StringBuilder();
        for (String p : n.split("\\s+")) {
            String w = p.replaceAll("[^\\p{L}\\p{N}]", "");
            // A word whose first remaining character is a digit adds nothing.
            if (!w.isEmpty() && Character.isLetter(w.charAt(0))) out.append(w.charAt(0));
            if (out.length() == 2) break;
        }
        // When no word starts with a letter, the first character of n is used ("123" gives "1");
        // empty input gives "?".
        if (out.length() == 0) out.append(n.isEmpty() ? "?" : n.substring(0, 1));
        return out.toString().toUpperCase(Locale.ROOT);
    }

    static Bitmap iniciales(String nombre, String correo) {
        // The color is keyed by the email when there is one, so a person keeps the same color if
        // their name changes.
        return conTexto(inicialesDe(nombre, correo), colorDe(correo != null && !correo.isEmpty() ? correo : nombre), false);
    }

    /* ─── Pintar ─── */

    private static Bitmap conTexto(String texto, int color, boolean translucido) {
        Bitmap b = Bitmap.createBitmap(LADO, LADO, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(b);
        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Only the alpha byte is replaced, with 0x33, and the RGB is kept. Text on this light
        // background is black.
        bg.setColor(translucido ? (color & 0x00FFFFFF) | 0x33000000 : color);   // 20% de opacidad para el grupo
        cv.drawCircle(LADO / 2f, LADO / 2f, LADO / 2f, bg);
        Paint tx = new Paint(Paint.ANTI_ALIAS_FLAG);
        tx.setColor(translucido ? 0xFF000000 : 0xFFFFFFFF);
        tx.setTextAlign(Paint.Align.CENTER);
        tx.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        // With LADO 160 the text sizes are 73.6 px for groups, 60.8 px for two initials and 70.4
        // px for one.
        tx.setTextSize(translucido ? LADO * 0.46f : (texto.length() > 1 ? LADO * 0.38f : LADO * 0.44f));
        Rect r = new Rect();
        tx.getTextBounds(texto, 0, texto.length(), r);
        // Subtracting exactCenterY puts the middle of the glyph bounds, not the baseline, at the
        // vertical center.
        cv.drawText(texto, LADO / 2f, LADO / 2f - r.exactCenterY(), tx);
        return b;
    }

    /** Recorta el centro cuadrado de la imagen, lo escala a LADO x LADO y lo devuelve en círculo. */
    static Bitmap circulo(Bitmap b) {
        // The crop takes the centered square. Example: 400x300 gives lado 300, cropped from x=50,
        // y=0, then scaled to 160x160.
        int lado = Math.min(b.getWidth(), b.getHeight());
        Bitmap cuadrado = Bitmap.createScaledBitmap(
                Bitmap.createBitmap(b, (b.getWidth() - lado) / 2, (b.getHeight() - lado) / 2, lado, lado),
                LADO, LADO, true);
        Bitmap out = Bitmap.createBitmap(LADO, LADO, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(out);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // cuadrado is already LADO x LADO, so the shader covers the circle exactly. Pixels outside
        // the circle stay transparent.
        p.setShader(new BitmapShader(cuadrado, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        cv.drawCircle(LADO / 2f, LADO / 2f, LADO / 2f, p);
        return out;
    }

    private static Bitmap leida(Context c, String clave) {
        File f = archivo(c, clave);
        if (!f.exists()) return null;
        try { return BitmapFactory.decodeFile(f.getPath()); } catch (Exception e) { return null; }
    }

    /** Baja una imagen con el timeout indicado; null si falla o la respuesta no es 200. */
    private static Bitmap bajar(String url, int timeoutMs) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(timeoutMs);
            con.setReadTimeout(timeoutMs);
            if (con.getResponseCode() != 200) return null;
            try (InputStream in = con.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (con != null) con.disconnect();
        }
    }

    /** Escribe a un .tmp y recién después lo renombra, para no dejar un archivo a medio escribir. */
    private static void escribir(File dst, Bitmap bmp) {
        // The .tmp file sits beside dst, so the rename stays inside one directory.
        File tmp = new File(dst.getPath() + ".tmp");
        try (FileOutputStream fos = new FileOutputStream(tmp)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) { tmp.delete(); return; }
        // If the rename fails, dst is deleted and the rename is retried once. The second result is
        // not checked.
        if (!tmp.renameTo(dst)) { dst.delete(); tmp.renameTo(dst); }
    }

    /** Borra todos los avatares cacheados (carpeta fotos/). */
    static void borrarTodo(Context c) {
        // dir() recreates the folder if needed. Every direct child is deleted, including leftover
        // .tmp files.
        File d = dir(c);
        File[] archivos = d.listFiles();
        if (archivos == null) return;
        for (File f : archivos) f.delete();
    }
}
