/*
 * Stand-in for the IDTech uniMag card reader SDK's listener interface (the reader is a device that
 * can't be had here): just the callbacks the checkout screen implements.
 */
package IDTech.MSR.uniMag;

public interface uniMagReaderMsg
{
	void onReceiveMsgCardData(byte flagOfCardData, byte[] cardData);

	void onReceiveMsgConnected();

	void onReceiveMsgDisconnected();

	void onReceiveMsgTimeout(String strTimeoutMsg);

	void onReceiveMsgToConnect();

	void onReceiveMsgToSwipeCard();

	void onReceiveMsgSDCardDFailed(String strSDCardFailed);

	boolean getUserGrant(int type, String strMessage);

	void onReceiveMsgFailureInfo(int index, String strMessage);
}
