/*
 * Hosts the Compose interface and gives it a QR scanner. onCreate draws CibeApp inside the theme
 * and passes it scanQrCode. scanQrCode starts the Google code scanner for QR codes only and
 * answers through the caller's callback. The callback gets a success holding the raw text, or a
 * failure when the code is blank, the scan is cancelled or the scanner reports an error.
 */
package com.example.cibeia

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.example.cibeia.theme.CibeIATheme
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning

class MainActivity : ComponentActivity() {
    private var onScanResult: ((Result<String>) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        setContent {
            CibeIATheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // The app can reach the scanner only through this function reference.
                    CibeApp(onScanQr = ::scanQrCode)
                }
            }
        }
    }

    private fun scanQrCode(callback: (Result<String>) -> Unit) {
        onScanResult = callback

        val options = GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .enableAutoZoom()
            .build()

        GmsBarcodeScanning.getClient(this, options)
            .startScan()
            .addOnSuccessListener { barcode ->
                val value = barcode.rawValue
                // A null or blank raw value becomes a failure, so a success always carries
                // non-blank text.
                if (value.isNullOrBlank()) {
                    callback(Result.failure(IllegalArgumentException("QR Code vazio.")))
                } else {
                    callback(Result.success(value))
                }
            }
            .addOnCanceledListener {
                // A cancel becomes a failure too, so success, cancel and failure each reach the
                // caller as one Result.
                callback(Result.failure(IllegalStateException("Leitura cancelada.")))
            }
            .addOnFailureListener { error ->
                callback(Result.failure(error))
            }
    }
}
