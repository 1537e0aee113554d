// Stand-in for the barcode-fragment library's IScanResultHandler (not served by a registry): receives decoded codes.
package com.abhi.barcode.frag.libv2;

public interface IScanResultHandler {
    void scanResult(ScanResult result);
}
