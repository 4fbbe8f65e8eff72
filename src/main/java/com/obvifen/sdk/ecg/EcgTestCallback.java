package com.obvifen.sdk.ecg;

/**
 * 测量流程的结果回调。
 */
public interface EcgTestCallback {

    void onSuccess(EcgTestResult result);

    void onFailure(EcgTestResult result);

    /**
     * code：0 已开始，1 快速测量数据已上传，2 蓝牙指令失败，4 结束/上传失败，5 睡眠质量为空，6 已结束，
     * 7 网络错误或 401，8 上一条记录未结束，9 对时校验失败。
     */
    class EcgTestResult {
        public int code;

        public EcgTestResult(int code) {
            this.code = code;
        }
    }
}
