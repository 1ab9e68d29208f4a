// Stand-in for the iFlytek cloud speech-evaluation service (not served): records locally;
// the score it gives is its own (share of loud samples), not the cloud service's.
package com.iflytek.cloud;

/**
 * Holds only a description here; iFlytek's SpeechError also carries an error code.
 */
public class SpeechError {
    private final String description;

    public SpeechError(String description) {
        this.description = description;
    }

    public String getErrorDescription() {
        return description;
    }
}
