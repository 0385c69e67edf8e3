/*
 * Result and failure callbacks for an asynchronous operation.
 */
package jp.co.LorlaLin.MitsubishiHEMS.ST03PhoneB;

interface ICallback {
  void onResult(String result);
  void onError(String reason);
}
