// Stand-in for the part of the device's package manager that Robolectric lacks: whether an installed
// package is signed with a certificate. The rest is Robolectric's own package manager.
package app.lordaza;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.util.Arrays;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class PaquetesDelEquipo extends ShadowApplicationPackageManager {
    @Implementation
    protected boolean hasSigningCertificate(String paquete, byte[] certificado, int tipo) {
        PackageInfo p = getInternalMutablePackageInfo(paquete);
        if (p == null || p.signingInfo == null || tipo != PackageManager.CERT_INPUT_RAW_X509) return false;
        for (Signature s : p.signingInfo.getApkContentsSigners()) if (Arrays.equals(s.toByteArray(), certificado)) return true;
        return false;
    }
}
