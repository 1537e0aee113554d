// Stand-in for the barcode-fragment library's IScanFlashListener (not served by a registry): told when the flash turns on or off.
package com.abhi.barcode.frag.libv2;

public interface IScanFlashListener {
    void flashState(boolean on);
}
