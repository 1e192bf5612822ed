/*
 * SAX handler that fills a RewardIfonItem from status and title text, and a list of RewardItem
 * from the type and value inside each item of a reward element. sCurTag holds the open tag's local
 * name and is cleared at every end tag, so text between elements is ignored. Use one instance per
 * parse: startDocument must create rewardInfo before characters runs.
 */
package cn.solrelin.reward;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MsnRssParser extends DefaultHandler {

	private RewardIfonItem rewardInfo;
	private RewardItem reward;
	private ArrayList<RewardItem> arrReward;

	private String sCurTag;

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {

		// characters may deliver one element's text in several chunks; status, type and value must
		// hold only an integer, or Integer.valueOf throws NumberFormatException.
		if (sCurTag.equals("status")) {
			rewardInfo.setStatus(Integer
					.valueOf(new String(ch, start, length)).intValue());
		} else if (sCurTag.equals("title")) {
			String tmp = new String(ch, start, length);
			// Appends rather than overwrites, so a title split across chunks is joined.
			rewardInfo.setsTitle(rewardInfo.getsTitle() + tmp);
		} else if (sCurTag.equals("type")) {
			// Writes to the RewardItem made by the latest item start tag, so these tags must
			// appear inside an item.
			reward.setType(Integer.valueOf(new String(ch, start, length))
					.intValue());
		} else if (sCurTag.equals("value")) {
			reward.setCount(Integer.valueOf(new String(ch, start, length))
					.intValue());
		}
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		// Adds the finished item; arrReward must already exist from an enclosing reward element.
		if (localName.equals("item")) {
			arrReward.add(reward);

		}

		sCurTag = "";
	}

	public RewardIfonItem getRewardInfo() {
		return rewardInfo;
	}

	/**
	 * Null if no reward element appeared.
	 */
	public ArrayList<RewardItem> getRewardList() {
		return arrReward;
	}

	@Override
	public void startDocument() throws SAXException {

		rewardInfo = new RewardIfonItem();
		sCurTag = "";
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		// Uses localName, which the namespace-aware parser supplies.
		sCurTag = localName;
		if (sCurTag.equals("reward")) {
			arrReward = new ArrayList<RewardItem>();
		} else if (sCurTag.equals("item")) {
			reward = new RewardItem();
		}

	}
}
