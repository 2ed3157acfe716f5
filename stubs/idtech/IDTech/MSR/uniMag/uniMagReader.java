/*
 * Stand-in for the IDTech uniMag card reader SDK (the reader is a device that can't be had here):
 * the members the checkout screen calls. A registered reader reports itself connected; a swipe
 * reaches the app only from outside it, through swipe(), while the reader waits for a card.
 */
package IDTech.MSR.uniMag;

import android.content.Context;

public class uniMagReader
{
	/** The reader that listens for the device, as the SDK keeps one per app. */
	private static uniMagReader registeredReader = null;
	private final uniMagReaderMsg listener;
	private boolean bWaitingForSwipe = false;

	public uniMagReader(Context context, uniMagReaderMsg listener)
	{
		this.listener = listener;
	}

	public void setVerboseLoggingEnable(boolean bEnable)
	{
	}

	public void registerListen()
	{
		registeredReader = this;
		listener.onReceiveMsgConnected();
	}

	public void unregisterListen()
	{
		if (registeredReader == this)
			registeredReader = null;
	}

	public void setXMLFileNameWithPath(String strPath)
	{
	}

	public boolean loadingConfigurationXMLFile(boolean bDownload)
	{
		return true;
	}

	public String getInfoManufacture()
	{
		return "IDTECH";
	}

	public boolean startSwipeCard()
	{
		bWaitingForSwipe = true;
		listener.onReceiveMsgToSwipeCard();
		return true;
	}

	public void stopSwipeCard()
	{
		bWaitingForSwipe = false;
	}

	/** A card swiped through the reader: false when no registered reader waits for one. */
	public static boolean swipe(byte[] cardData)
	{
		uniMagReader reader = registeredReader;
		if (reader == null || !reader.bWaitingForSwipe)
			return false;
		reader.bWaitingForSwipe = false;
		reader.listener.onReceiveMsgCardData((byte) 0, cardData);
		return true;
	}
}
