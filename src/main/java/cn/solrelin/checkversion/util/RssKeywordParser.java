/*
 * SAX handler that builds one UpdateItem from the text inside channel and a list of PromotionItems
 * from the item elements. startElement creates the target objects and records the current tag.
 * characters routes text to a field by that tag and by whether parsing is inside promotion.
 * endElement adds each finished item to the list and clears the tag. The getters are read after
 * parsing ends, and they return null if channel or promotion never appeared.
 */
package cn.solrelin.checkversion.util;

import cn.solrelin.checkversion.item.PromotionItem;
import cn.solrelin.checkversion.item.UpdateItem;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RssKeywordParser extends DefaultHandler{
	private PromotionItem promotionItem; 
	private ArrayList<PromotionItem> arrPromotion;
	
	private UpdateItem updateItem;
	/**
	 * True between the start and end of promotion, and it decides whether text goes to the
	 * promotion item or to updateItem.
	 */
	private boolean bPromotion;
	
	/**
	 * Cleared at every end tag, so whitespace between elements matches no branch in characters.
	 */
	private String sCurTag;
	
	public ArrayList<PromotionItem> getArrPromotion(){
		return arrPromotion;
	}
	
	public UpdateItem getUpdateInfo(){
		return updateItem;
	}
		
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// SAX may deliver one text node in several chunks. String fields append each chunk, while
		// numeric fields parse each chunk on its own.
		if(bPromotion){
			if(sCurTag.equals("display")){
				// display inside promotion is stored on updateItem, not on the current promotion
				// item.
				updateItem.setDisplay(Integer.parseInt(new String(ch, start, length)));
			}else if(sCurTag.equals("title")){
				String sTitle = new String(ch, start, length);
				promotionItem.setTitle(promotionItem.getTitle() + sTitle);
			}else if(sCurTag.equals("link")){
				String sLink = new String(ch, start, length);
				promotionItem.setLink(promotionItem.getLink() + sLink);
			}else if(sCurTag.equals("description")){
				String sDescription = new String(ch, start, length);
				promotionItem.setDescription(promotionItem.getDescription() + sDescription);
			}else if(sCurTag.equals("width")){
				promotionItem.setWidth(Integer.parseInt(new String(ch, start, length)));
			}else if(sCurTag.equals("height")){
				promotionItem.setHeight(Integer.parseInt(new String(ch, start, length)));
			}else if(sCurTag.equals("position")){
				String sPosition = new String(ch, start, length);
				// The text is "x,y"; for example "10,20" sets x = 10 and y = 20.
				String[] arrPosition = sPosition.split(",");
				promotionItem.setX(Integer.valueOf(arrPosition[0]));
				promotionItem.setY(Integer.valueOf(arrPosition[1]));
			}else if(sCurTag.equals("store")){
				String sStore = new String(ch, start, length);
				promotionItem.setStore(promotionItem.getStore() + sStore);
			}
		}else{
			if(sCurTag.equals("link")){
				String sLink = new String(ch, start, length);
				updateItem.setLink(updateItem.getLink() + sLink);
			}else if(sCurTag.equals("status")){
				updateItem.setStatus(Integer.parseInt(new String(ch, start, length)));
			}else if(sCurTag.equals("description")){
				String sDescription = new String(ch, start, length);
				updateItem.setDescription(updateItem.getDescription() + sDescription);
			}else if(sCurTag.equals("title")){
				String sTitle = new String(ch, start, length);
				updateItem.setTitle(updateItem.getTitle() + sTitle);
			}
		}
		
	}

	@Override
	public void endDocument() throws SAXException {
	
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if(localName.equals("promotion")){
			bPromotion = false;
		}else if(localName.equals("item")){
			// An item is added only when its closing tag arrives, after all its fields are filled.
			arrPromotion.add(promotionItem);
		}
		
		sCurTag = "";
	}

	@Override
	public void startDocument() throws SAXException {
		sCurTag = "";
		bPromotion = false;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if(localName.equals("channel")){
			updateItem = new UpdateItem();
		}else if(localName.equals("promotion")){
			// Each promotion start replaces the list, so only the items of the last promotion
			// element are kept.
			arrPromotion = new ArrayList<PromotionItem>();
			bPromotion = true;
		}else if(localName.equals("item")){
			promotionItem = new PromotionItem();
		}
		
		sCurTag = localName;
	}

}
