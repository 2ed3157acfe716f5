/*
 * Parses a product listing response into CheckoutProducts beans, one per ProductList element.
 * GetProductList walks the stored XML with an XmlPullParser, opening a bean at each ProductList
 * start tag, filling its fields from the child tags and appending it at the matching end tag. The
 * price and point tags each fill two fields from one value. Any exception passes to
 * CommonFunctions.DoCatchOperation, and the list ends at the last complete product.
 */
package com.evmerex.parsers;

import android.util.Xml;

import com.evmerex.beans.CheckoutProducts;
import com.evmerex.common.CommonFunctions;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class CheckoutProductParser {

    private String xmlResponse;

    public CheckoutProductParser(String response)
    {
        xmlResponse = response;
    }

    /**
     * Returns products in document order; each call reparses the response and builds a new list.
     */
    public List<CheckoutProducts> GetProductList()
    {
        List<CheckoutProducts> objProductList = new ArrayList<CheckoutProducts>();

        try  {
            XmlPullParser xmlpull = Xml.newPullParser();
            xmlpull.setInput(new StringReader(xmlResponse.toString()));
            int eventCode = xmlpull.getEventType();
            CheckoutProducts objProduct = null;
            while (eventCode != XmlPullParser.END_DOCUMENT)
            {
                switch (eventCode)
                {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        // ProductList here marks a single product record, not the whole
                        // collection, and each occurrence opens a new bean.
                        if ("ProductList".equals(xmlpull.getName()))
                        {
                            objProduct = new CheckoutProducts();
                        }
                        else if (objProduct != null)
                        {
                            if ("InventoryID".equals(xmlpull.getName()))
                            {
                                objProduct.InventoryID = Long.parseLong(xmlpull.nextText());
                            }
                            else if ("Brand".equals(xmlpull.getName()))
                            {
                                objProduct.Brand = CommonFunctions.RemoveCDATA(xmlpull.nextText());
                            }
                            else if ("ProductCode".equals(xmlpull.getName()))
                            {
                                objProduct.ProductCode = CommonFunctions.RemoveCDATA(xmlpull.nextText());
                            }
                            else if ("ProductName".equals(xmlpull.getName()))
                            {
                                objProduct.ProductName = CommonFunctions.RemoveCDATA(xmlpull.nextText());
                            }
                            else if ("AvailableQty".equals(xmlpull.getName()))
                            {
                                // The quantity must fit an int; non-integer text such as "2.0"
                                // throws and stops parsing.
                                objProduct.AvailableQty = Integer.parseInt(xmlpull.nextText());
                            }
                            else if ("SellingPrice".equals(xmlpull.getName()))
                            {
                                // Unlike the other tags, this steps once with next() and reads
                                // getText(), so the element must hold direct text content; an
                                // empty SellingPrice leaves no number to parse and ends the walk.
                                // The same value seeds both SellingPrice and ActPrice, and the
                                // loop's own next() then moves onto the SellingPrice end tag.
                                xmlpull.next();
                                objProduct.SellingPrice = Double.parseDouble(xmlpull.getText());
                                objProduct.ActPrice = Double.parseDouble(xmlpull.getText());
                            }
                            else if ("PointGiven".equals(xmlpull.getName()))
                            {
                                xmlpull.next();
                                // PointGiven and ActPointGiven both start from the same short
                                // value, so text "15" sets both to 15; values beyond 32767 throw.
                                objProduct.PointGiven = Short.parseShort(xmlpull.getText());
                                objProduct.ActPointGiven = Short.parseShort(xmlpull.getText());
                            }
                            else if ("PointRedeem".equals(xmlpull.getName()))
                            {
                                xmlpull.next();
                                // This uses the same single-step read as above, so PointRedeem and
                                // ActPointRedeem receive one parsed value.
                                objProduct.PointRedeem = Short.parseShort(xmlpull.getText());
                                objProduct.ActPointRedeem = Short.parseShort(xmlpull.getText());
                            }
                            else if ("IsTaxable".equals(xmlpull.getName()))
                            {
                                // parseBoolean returns true only for "true" ignoring case;
                                // anything else, including "1", gives false.
                                objProduct.IsTaxable = Boolean.parseBoolean(xmlpull.nextText());
                            }
                            else if ("LowQtyWarning".equals(xmlpull.getName()))
                            {
                                objProduct.LowQtyWarning = Integer.parseInt(xmlpull.nextText());
                            }
                            else if ("CostToBusiness".equals(xmlpull.getName()))
                            {
                                objProduct.CostToBusiness = Double.parseDouble(xmlpull.nextText());
                            }

                        }

                        break;
                    case XmlPullParser.END_TAG:
                        // Child end tags, including those reached after the single-step reads,
                        // pass through here without effect because their names differ.
                        if ("ProductList".equals(xmlpull.getName()) && objProduct != null)
                        {
                            objProductList.add(objProduct);
                            objProduct = null;
                        }
                        break;
                    default:break;
                }

                eventCode = xmlpull.next();
            }

        }
        catch (Exception e)
        {
            CommonFunctions.DoCatchOperation(e);
        }

        return objProductList;
    }
}
