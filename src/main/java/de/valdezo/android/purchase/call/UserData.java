/*
 * Holds a user's ident with an optional password, abono, appId and flat key/value list, and turns
 * them into a nested map for a request body. Each constructor fills a different subset of fields,
 * and getMapData reads them back, always writing ident and writing the other entries only when
 * they are non-empty.
 */
package de.valdezo.android.purchase.call;

import de.zalrevex.inews.util.CommonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserData
{
   String ident = "";
   /**
    * abono, password and appId start as "", so one that a constructor skips is left out of
    * getMapData's result rather than sent empty.
    */
   String abono = "";
   String password = "";
   String appId = "";
   /**
    * Stays null unless a list-taking constructor sets it; getMapData reads it as alternating keys
    * and values.
    */
   List<String> dataList;

   
   public UserData( String _ident )
   {
      ident= _ident;
   }

   public UserData( String _ident, String _password)
   {
      ident= _ident;
      password= _password;
   }

   public UserData( String _ident, String _password, String _abono )
   {
      ident= _ident;
      password= _password;
      abono= _abono;
   }

   public UserData( String _ident, String _password, String _abono, String _appId )
   {
      ident= _ident;
      password= _password;
      abono= _abono;
      appId = _appId;
   }

   public UserData( String _ident, String _password, String _abono, List<String> _dataList )
   {
      ident= _ident;
      password= _password;
      abono= _abono;
      dataList= _dataList;
   }   

   public UserData( String _ident, String _password, List<String> _dataList )
   {
      ident= _ident;
      password= _password;
      dataList= _dataList;
   }

   public UserData( String _ident, List<String> _dataList )
   {
      ident= _ident;
      dataList= _dataList;
   }
   
   public String getIdent()
   {
      return( ident );
   }

   public String getPassword()
   {
      return( password );
   }

   public List<String> getDataList()
   {
      return( dataList );
   }
   
   public Map<String, Object> getMapData()
   {
      // Result shape: {"user": {"ident": ..., optional "password", "abono", "appId", optional
      // "datalist": {...}}}.
      Map<String, Object> result= new HashMap<>();
      Map<String, Object> user= new HashMap<>();
      
      result.put( "user", user );
      
      user.put( "ident", getIdent() );
      if( getPassword() != null && !CommonUtils.isEmpty( getPassword() ) )
         user.put( "password", getPassword() );
      if( getAbono() != null && !CommonUtils.isEmpty( getAbono() ) )
         user.put( "abono", getAbono() );
      if( CommonUtils.notEmpty( appId ) )
         user.put( "appId", appId );
            
      if( getDataList() != null && getDataList().size() > 0 )
      {
         Map<String, Object> dataList= new HashMap<>();
         user.put( "datalist", dataList );
         
         // Steps two at a time and stops before a lone trailing element: ["a","1","b"] gives
         // {"a":"1"} and drops "b"; a repeated key keeps its last value.
         for( int ii= 0; ii < getDataList().size() - 1; ii+= 2 )
         {
            String key= getDataList().get( ii );
            String value= getDataList().get( ii + 1 );
            dataList.put( key, value );
         }
      }
      return( result );
   }

   
   String getAbono()
   {
      return( abono );
   }

   String getAppId()
   {
      return( appId );
   }
}
