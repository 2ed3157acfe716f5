/*
 * Wraps a private SQLite database that holds one customer table. The constructor opens or creates
 * the database and, through create or upgrade, which run the same "if not exists" statement,
 * ensures the table and the stored version. Each write method catches errors, reports them through
 * CommonFunctions.DoCatchOperation and closes the database, so later calls on the same instance
 * meet a closed database. Query methods return cursors moved to the first row, which callers
 * release through cursorDeactivate.
 */
package com.evmerex.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/*
 * Class for Local SQLite Database Usage
 */
public class VagaroDB {

		/**
		 * A new database reports version 0, which is below 3, so upgrade runs; create then stores
		 * 3, and later openings take the create branch, where the statement is a no-op.
		 */
		final static int DATABASE_VERSION = 3;
		private final String DATABASE_NAME = "VagaroPro";
		
		public SQLiteDatabase DBtracker;
		
		public final String TABLE_CUSTOMER = "tblCustomer";
		
		/**
		 * The type name long carries NUMERIC affinity in SQLite, so well-formed numeric ID strings
		 * passed to CustomerInsert are stored as integers.
		 */
		private final String  TABLE_CUSTOMER_CREATE =
		        "create table if not exists tblCustomer(BusinessID long, CustomerID long, CustomerName text, CustomerPhoto text)";
		
		public VagaroDB(Context context) {
			try{	  
				   DBtracker = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);	
				   
				   if(DATABASE_VERSION > DBtracker.getVersion())
					   upgrade();
				   else
					   create();
				   
				 }catch(Exception e){
					 CommonFunctions.DoCatchOperation(e);
		       	     if(DBtracker != null) DBtracker.close();
		       	}		
		}
		
		public Cursor CustomerFetch(){	 
			Cursor c = null;
			 try{	
				 // Sorting by lower(CustomerName) orders names case-insensitively.
				 c = DBtracker.query(TABLE_CUSTOMER, new String[] {"BusinessID", "CustomerID", "CustomerName", "CustomerPhoto" }, null, null, null, null, "lower(CustomerName)");
				 
				 // On an empty table moveToFirst returns false and the cursor is still returned,
				 // so callers should check its count.
				 c.moveToFirst();
				 
		     }catch(Exception e){
		    	 CommonFunctions.DoCatchOperation(e);
		    	 cursorDeactivate(c);
		       }		
	            return c;
		}
		
		public void CustomerInsert(String sBusinessID, String sCustomerID, String sCustomerName, String sCustomerPhoto){	     
		  try{   
			  ContentValues objContent = new ContentValues();	            
	            objContent.put("BusinessID",sBusinessID);
	            objContent.put("CustomerID",sCustomerID);
	            objContent.put("CustomerName",sCustomerName);
	            objContent.put("CustomerPhoto",sCustomerPhoto);               
	            DBtracker.insert(TABLE_CUSTOMER, null, objContent); 
	            objContent.clear();
	            
		  }catch(Exception e){
			  CommonFunctions.DoCatchOperation(e);
       	      DBtracker.close();
       	    }
		}
		
		public void CustomerUpdate(String sCustomerID, String sCustomerName, String sCustomerPhoto){	     
		  try{
			  	ContentValues objContent = new ContentValues();	            
	            objContent.put("CustomerName",sCustomerName);
	            objContent.put("CustomerPhoto",sCustomerPhoto);   
	            
	            // Rows match by CustomerID alone, so every row with this ID is changed whatever
	            // its BusinessID. The bound string gets numeric affinity to match the column.
	            DBtracker.update(TABLE_CUSTOMER, objContent, "CustomerID=?", new String []{sCustomerID});
		        objContent.clear();
	            
		  }catch(Exception e){
			  CommonFunctions.DoCatchOperation(e);
       	      DBtracker.close();
       	    }
		}
		
		public void CustomerDelete(String sCustomerID){
			try{
				DBtracker.delete(TABLE_CUSTOMER, "CustomerID=?", new String[]{sCustomerID});
			}catch(Exception e){
				CommonFunctions.DoCatchOperation(e);
				DBtracker.close();
			}
		}
		
		public void CustomerDeleteAll(){
			try{
				 // A null where clause deletes every row in the table.
				 DBtracker.delete(TABLE_CUSTOMER, null, null);
			 }catch(Exception e){
				  CommonFunctions.DoCatchOperation(e);
				  DBtracker.close();
			}
		}					
			
			
	public void create() {
        ExecuteQuery(TABLE_CUSTOMER_CREATE);
        DBtracker.setVersion(DATABASE_VERSION);
    }

    public void upgrade() {
        create();
    }

	public void ExecuteQuery(String sQuery){
		try{
			DBtracker.execSQL(sQuery);	    
         }
		catch(Exception e){
			CommonFunctions.DoCatchOperation(e);
	       	DBtracker.close();
		}
     }
	
	/**
	 * Returns a cursor on the first row, or null after a failure, which also closes the database.
	 */
	public Cursor ExecuteRawQuery(String sQ){
    	Cursor cur = null;
		try{
         cur = DBtracker.rawQuery(sQ, null);
         cur.moveToFirst();
		}
    	catch(Exception e){
    		CommonFunctions.DoCatchOperation(e);
    		DBtracker.close();
    		cur = null;
    	}
   		return cur;
	}
	
	/**
	 * Skips the call when the database is already closed, as it is after any caught error.
	 */
	public void close() {
        if (DBtracker != null && DBtracker.isOpen()) {
            DBtracker.close();
        }
    }
	
	/**
	 * A null cursor is ignored; otherwise the cursor is deactivated and then closed to release it.
	 */
	public void cursorDeactivate(Cursor c){
	  	   if(c != null){
	  	        c.deactivate();
	  	        c.close();
	  	    }
	  }
}
