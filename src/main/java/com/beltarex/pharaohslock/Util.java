/*
 * Static helpers: logs a 16-element float matrix as four rows, offers two easing curves on [0, 1],
 * wraps warning and error logging, and reports whether any of the app's signing certificates has
 * the Android debug subject name.
 */
package com.beltarex.pharaohslock;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

public class Util {

  // Debug Helper
  public static void printMatrix(float[] matrix) {
    // Any array whose length is not exactly 16 is logged as an error and nothing is printed.
    if (matrix.length != 16) {
      Log.e(Util.class.getName(), "matrix length is not 16");
      return;
    }

    String line = "matrix = [";
    for (int y = 0; y < 4; y++) {
      for (int x = 0; x < 4; x++) {
        // Reading index x * 4 + y treats storage as column-major, so each log line shows row y;
        // for y = 0 it prints elements 0, 4, 8, 12.
        line += String.format("%20.10f", matrix[x * 4 + y]);
      }

      if (y == 3) {
        Log.i(Util.class.getName(), line + " ]");
      } else {
        Log.i(Util.class.getName(), line);
      }

      // Pads later rows so they line up under the text after "matrix = [".
      line = "          ";
    }
  }

  // Hermite interpolation on [0, 1]
  public static float smoothstep(float p) {
    // Equals 3p² − 2p³: gives 0 at 0, 0.5 at 0.5 and 1 at 1, with zero slope at both ends; input
    // is not clamped.
    return (p * p * (3 - 2 * p));
  }

  public static float smootherstep(float p) {
    // Equals 6p⁵ − 15p⁴ + 10p³, which also has zero second derivative at both ends.
    return (p * p * p * (p * (p * 6 - 15) + 10));
  }

  // Debug output is disabled.
  public static void debug(String message) {
  }
  
  public static void warning(String message) {
	Log.d("Pharaoh's Lock WARNING", message);
  }

  public static void error(String message) {
	Log.d("Pharaoh's Lock ERROR", message);
  }

  public static boolean isDebugBuild(Context context) {
    X500Principal debugPrincipal = new X500Principal("CN=Android Debug,O=Android,C=US");

    try {
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
      CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
      
      // Returns true at the first certificate whose subject equals debugPrincipal; if the package
      // is not found or a certificate fails to parse, the method returns false.
      for (Signature signature : packageInfo.signatures) {
        ByteArrayInputStream stream = new ByteArrayInputStream(signature.toByteArray());
        X509Certificate cert = (X509Certificate) certFactory.generateCertificate(stream);
        
        boolean matchDebugCertificate = cert.getSubjectX500Principal().equals(debugPrincipal);
        
        if (matchDebugCertificate) return true;
      }
    } catch (PackageManager.NameNotFoundException ignored) {}
    catch (CertificateException ignored) {}

    return false;
  }
}
