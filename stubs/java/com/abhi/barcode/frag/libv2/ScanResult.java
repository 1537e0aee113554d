// Stand-in for the barcode-fragment library's ScanResult (not served by a registry): wraps a zxing Result.
package com.abhi.barcode.frag.libv2;

import com.google.zxing.Result;

public class ScanResult {
    private final Result rawResult;

    public ScanResult(Result rawResult) {
        this.rawResult = rawResult;
    }

    public Result getRawResult() {
        return rawResult;
    }
}
