// Stand-in for the iFlytek cloud speech-evaluation service (not served): records locally;
// the score it gives is its own (share of loud samples), not the cloud service's.
package com.iflytek.cloud;

public class EvaluatorResult {
    private final String resultString;

    public EvaluatorResult(String resultString) {
        this.resultString = resultString;
    }

    public String getResultString() {
        return resultString;
    }
}
