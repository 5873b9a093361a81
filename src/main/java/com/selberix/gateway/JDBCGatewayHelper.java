/*
 * Decodes one request list for the JDBC gateway, runs the matching operation on the given
 * JDBCGateway object, and writes its result into the output stream's reply list before sending it.
 * A request starts with an integer operation id, followed by that operation's arguments in a fixed
 * order. The reply gets the JDBC gateway header first, then one value, or, for the two row-fetch
 * cases, a run of rows ended by -1. Values move between the lists and jdbcGateway as integers,
 * strings, booleans, bytes or a nested list through SysListProxy. Apart from building rows and
 * batches, the helper only passes values through and keeps no mutable state of its own.
 */
package com.selberix.gateway;

import com.selberix.jdbc.LogFileStream;
import com.selberix.jdbc.OutStream;
import com.selberix.jdbc.SysList;
import com.selberix.jdbc.SysListProxy;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Package-private holder for the single static dispatcher; besides the operation-id constants it
 * has no fields.
 */
class JDBCGatewayHelper {

   /**
    * Handles exactly one request: read the id, write the header, run one case, then send. Each
    * SysListProxy.getX(msg) call takes the next element, so arguments are read inline in the order
    * the called method lists its parameters, relying on Java's left-to-right argument evaluation.
    * An exception from a read or from jdbcGateway propagates before send(0), so no reply is sent
    * and the closing log line is skipped.
    */
   static void processMessage(com.selberix.jdbcgateway.JDBCGateway jdbcGateway
                            , SysList msg
                            , OutStream outStream
                            , LogFileStream logStream)
   throws Exception {
        // The reply is assembled directly in the stream's own buffer, so whatever is set here is
        // what send(0) transmits at the end.
        SysList sReply = outStream.wire;
        int msgId;

        // logStream is optional; every log call in this method is guarded by the same null check.
        if( logStream != null )
    	   logStream.logApi(" >> MESSAGE: ");

        // The first element of every request is the operation id that selects the switch case
        // below.
        msgId = SysListProxy.getInteger(msg);
     		if( logStream != null )
        	logStream.logApi("  msgId: " + msgId);
        // Written before dispatch, so every reply, including the TEST and unknown-id replies,
        // starts with the same header and the results follow it.
        SysListProxy.writeHeader(sReply, JavaGateway.MESSAGE_JDBC_GATEWAY);

            // Each case reads exactly the arguments its operation needs and appends a reply value
            // whose type the requester must read back to match. Locals declared inside cases share
            // the whole switch block's scope, hence distinct names such as statementId1, rs1 and
            // test1; a new case needs fresh names too.
            switch (msgId) {
		case GET_ERROR_TEXT:
		     SysListProxy.setString(sReply, jdbcGateway.getErrorText());
		break;
	        case GET_STRING:
		     SysListProxy.setString(sReply, jdbcGateway.getString(SysListProxy.getInteger(msg),
		      	    	                                    	 SysListProxy.getInteger(msg)));
		break;
		case SET_STRING:
		     SysListProxy.setInteger(sReply, jdbcGateway.setString(SysListProxy.getInteger(msg),
		                                     	      	      	   SysListProxy.getInteger(msg),
		              	  	      	      	   		   SysListProxy.getString(msg) ));
		break;
		case SET_VALUE:
		     // Reads two integers, a string and a trailing integer; SET_VALUES below sends the
		     // same string-and-integer pair per value but supplies the second integer from the
		     // loop position.
		     SysListProxy.setInteger(sReply, jdbcGateway.setValue(SysListProxy.getInteger(msg),
		     	   	   	   		      	  SysListProxy.getInteger(msg),
						      	  SysListProxy.getString(msg),
		              	  	      	      	  SysListProxy.getInteger(msg)));
		break;
		case REGISTER_OUT_PARAMETER:
		     SysListProxy.setInteger(sReply,jdbcGateway.registerOutParameter(SysListProxy.getInteger(msg),
		          		       		   		     SysListProxy.getInteger(msg),
		          	       				   	     SysListProxy.getInteger(msg)));
		break;
		case WAS_ERROR:
		     // One of only four boolean replies, together with NEXT, C_NEXT and IS_XA; every other
		     // case answers with an integer, a string or bytes.
		     SysListProxy.setBoolean(sReply, jdbcGateway.wasError());
		break;
		case NEXT:
		     SysListProxy.setBoolean(sReply, jdbcGateway.next(SysListProxy.getInteger(msg)));
		break;
		case C_NEXT:
		     SysListProxy.setBoolean(sReply, jdbcGateway.cnext(SysListProxy.getInteger(msg)));
		break;
		case C_GET_STRING:
		     SysListProxy.setString(sReply, jdbcGateway.cgetString(SysListProxy.getInteger(msg)
		          	   		      	      		   ,SysListProxy.getInteger(msg)));
		break;
		case EXEC_UPDATE:
		     SysListProxy.setInteger(sReply, jdbcGateway.execUpdate(SysListProxy.getInteger(msg)));
		break;
		case CONNECT:
		     // Three strings and no leading integer; CONNECT_WITH_PROP_STRING and CONNECT_XA each
		     // take two strings.
		     SysListProxy.setInteger(sReply, jdbcGateway.connect(SysListProxy.getString(msg),
								 SysListProxy.getString(msg),
		     	   	   					 SysListProxy.getString(msg) ));
		break;
		case CONNECT_WITH_PROP_STRING:
		     SysListProxy.setInteger(sReply,jdbcGateway.connectWithPropString( SysListProxy.getString(msg),
		     	    	   	   	       			        SysListProxy.getString(msg)));
		break;
		case EXEC_QUERY:
		     SysListProxy.setInteger(sReply, jdbcGateway.execQuery(SysListProxy.getInteger(msg)));
		break;
	        case GET_TABLES:
		     // Unlike the other metadata cases, this argument list has variable length: after the
		     // integer and three strings comes a count, then that many type strings.
		     int iConId = SysListProxy.getInteger(msg);
		     String catalog = SysListProxy.getString(msg);
		     String schemaPattern = SysListProxy.getString(msg);
		     String tableNamePattern = SysListProxy.getString(msg);
		     int typeLen = SysListProxy.getInteger(msg);
		     String[] types = null;
		     // A negative count leaves types null, while a count of 0 builds an empty array, so
		     // null and an empty array reach getTables as different values. Example: count 2
		     // followed by "A","B" yields {"A","B"} in the order received.
		     if( typeLen >= 0 ) {
		     	 List<String> typeList = new ArrayList<String>();
		     	 for( int n = 0; n < typeLen ; n += 1 )
		     	      typeList.add(SysListProxy.getString(msg));
		     	 types = typeList.toArray(new String[typeList.size()]);
		     }
		     SysListProxy.setInteger(sReply, jdbcGateway.getTables(iConId,catalog,schemaPattern,tableNamePattern,types));
		break;
		case GET_COLUMNS:
		     // One integer then four strings; GET_PROCEDURE_COLUMNS has the same layout, while
		     // GET_PRIMARY_KEYS and GET_PROCEDURES take three strings.
		     SysListProxy.setInteger(sReply, jdbcGateway.getColumns(SysListProxy.getInteger(msg),
  	    	     	    					            SysListProxy.getString(msg),
									    SysListProxy.getString(msg),
									    SysListProxy.getString(msg),
									    SysListProxy.getString(msg)));
		break;
		case GET_PRIMARY_KEYS:
		     SysListProxy.setInteger(sReply, jdbcGateway.getPrimaryKeys(SysListProxy.getInteger(msg),
  	    	     	    					                SysListProxy.getString(msg),
									        SysListProxy.getString(msg),
									        SysListProxy.getString(msg)));
		break;
		case GET_PROCEDURE_COLUMNS:
		     SysListProxy.setInteger(sReply, jdbcGateway.getProcedureColumns(SysListProxy.getInteger(msg),
  	    	     	    					                     SysListProxy.getString(msg),
									             SysListProxy.getString(msg),
									             SysListProxy.getString(msg),
									             SysListProxy.getString(msg)));
		break;
		case GET_PROCEDURES:
		     SysListProxy.setInteger(sReply, jdbcGateway.getProcedures(SysListProxy.getInteger(msg),
  	    	     	    					               SysListProxy.getString(msg),
									       SysListProxy.getString(msg),
									       SysListProxy.getString(msg)));
		break;
	        case COLUMN_COUNT:
		     SysListProxy.setInteger(sReply, jdbcGateway.columnCount(SysListProxy.getInteger(msg)));
		break;
	        case GET_COLUMN_TYPE:
		     SysListProxy.setInteger(sReply, jdbcGateway.getColumnType(SysListProxy.getInteger(msg),
                                                             		  SysListProxy.getInteger(msg)));
		break;
		case GET_PRECISION:
		     SysListProxy.setInteger(sReply, jdbcGateway.getPrecision(SysListProxy.getInteger(msg),
									      SysListProxy.getInteger(msg)));
		break;
		case GET_SCALE:  
		     SysListProxy.setInteger(sReply, jdbcGateway.getScale(SysListProxy.getInteger(msg),
									  SysListProxy.getInteger(msg)));
		break;
	        case GET_COLUMN_NAME:
		     SysListProxy.setString(sReply, jdbcGateway.getColumnName(SysListProxy.getInteger(msg),
	                                        	            SysListProxy.getInteger(msg)));
		break;
	        case COLUMN_TYPE_NAME:
		     SysListProxy.setString(sReply, jdbcGateway.columnTypeName(SysListProxy.getInteger(msg),
	                                        	             SysListProxy.getInteger(msg)));
	            break;
		case REMOVE_STATEMENT:
		     SysListProxy.setInteger(sReply, jdbcGateway.removeStatement(SysListProxy.getInteger(msg)));
		break;
		case REMOVE_RESULT_SET:
		     SysListProxy.setInteger(sReply, jdbcGateway.removeResultSet(SysListProxy.getInteger(msg)));
		break;
		case CLOSE_ALL:
		     SysListProxy.setInteger(sReply, jdbcGateway.closeAll());
		break;
		case REMOVE_CONNECTION:
		     SysListProxy.setInteger(sReply, jdbcGateway.removeConnection(SysListProxy.getInteger(msg)));
		break;
		case SET_AUTO_COMMIT:
		     // The only case that reads a boolean from the request.
		     SysListProxy.setInteger(sReply, jdbcGateway.setAutoCommit( SysListProxy.getInteger(msg)
	                   				                    ,SysListProxy.getBoolean(msg)));
                break;
                case COMMIT:
		     SysListProxy.setInteger(sReply, jdbcGateway.commit( SysListProxy.getInteger(msg)));
                break;
		case ROLLBACK:
		     SysListProxy.setInteger(sReply, jdbcGateway.rollback( SysListProxy.getInteger(msg)));
                 break;
		case GET_COLUMN_COUNT:
		     SysListProxy.setInteger(sReply, jdbcGateway.getColumnCount(SysListProxy.getInteger(msg)));
		break;
		case PREPARE_STATEMENT:
		     SysListProxy.setInteger(sReply,jdbcGateway.prepareStatement( SysListProxy.getInteger(msg),
				                               	       	                  SysListProxy.getString(msg) ));
		break;
		case PREPARE_CALL:
		     SysListProxy.setInteger(sReply, jdbcGateway.prepareCall(SysListProxy.getInteger(msg),
	        	                                	      SysListProxy.getString(msg) ));
		break;
		case GET_N_ROWS:
		     // Fetches up to nRow further rows straight from the ResultSet that getRS returns,
		     // rather than through a gateway method. Each row is encoded as its column count
		     // followed by every column as a string.
		     int statementId = SysListProxy.getInteger(msg);
		     int nRow = SysListProxy.getInteger(msg);
		     ResultSet rs = jdbcGateway.getRS(statementId);
		     // Column count is looked up once; it is repeated in front of each row so the reader
		     // knows how many strings follow before the next count or the -1.
		     int nColumn = jdbcGateway.getColumnCount(statementId);
		     for( int n = 0 ; n < nRow ; n += 1 ) {
		          // Stops early once the result set is exhausted. Example: nRow 3 on a two-column
		          // set with two rows left gives 2,a,b,2,c,d,-1; nRow 0 or less gives just -1.
		          if( rs.next() ) {
			      SysListProxy.setInteger(sReply, nColumn);
		              // JDBC columns are 1-based, hence col+1 for the loop's 0-based index.
		              for( int col = 0 ; col < nColumn ; col++ )
	                           SysListProxy.setString(sReply, rs.getString(col+1));
	                  }
	                  else
			      break;
	             }
		     // -1 terminates the row list
		     SysListProxy.setInteger(sReply, -1 );
		break;
		case GET_ROWS:
		     // Same row encoding as GET_N_ROWS, but the number of rows is bounded by the size of
		     // the reply instead of a count in the request.
		     int statementId1 = SysListProxy.getInteger(msg);
		     ResultSet rs1 = jdbcGateway.getRS(statementId1);
		     int nColumn1 = jdbcGateway.getColumnCount(statementId1);
		     // fill the reply until it reaches the size limit or rows run out
		     while( sReply.getLength() < 24000 ) {
		            // The length is checked only before each row, so the row that crosses 24000 is
		            // still written whole and the reply can end above the limit. The measured
		            // length also includes the header written earlier.
		            if( rs1.next() ) {
	                        SysListProxy.setInteger(sReply, nColumn1);
		                for( int col = 0 ; col < nColumn1 ; col++ )
	                             SysListProxy.setString(sReply, rs1.getString(col+1));
	                    }
	                    else
			        break;
	            }
		     // The same -1 ends the list whether the size limit stopped the loop or the rows ran
		     // out, so the reply alone does not tell the two apart.
		     SysListProxy.setInteger(sReply, -1 );
		break;
		case SET_VALUES:
		     // Sets a batch of values on one statement from a nested list. Each entry is a string
		     // followed by an integer, and entry position n becomes parameter index n+1.
		     int stmtId = SysListProxy.getInteger(msg);
		     int nbOfValues = SysListProxy.getInteger(msg);
		     // vals is read with its own SysListProxy calls, so the pairs are taken from the
		     // nested list rather than from msg.
		     Object vals = SysListProxy.getSysList(msg);
		     int ret = 0;
		     // Stops at the first nonzero status and replies with it; if every call returns 0, or
		     // nbOfValues is 0 or negative, the reply is 0. Example: three values where the second
		     // returns -1 leave the third unset and reply -1.
		     for( int n = 0 ; n < nbOfValues ; n +=1 ) {
		          ret = jdbcGateway.setValue(stmtId,n+1,SysListProxy.getString(vals)
		    				                , SysListProxy.getInteger(vals));
		          if( ret != 0 )
		              break;
		     }
		     SysListProxy.setInteger(sReply, ret);
		break;
	        case GET_UPDATE_COUNT:
	             SysListProxy.setInteger(sReply, jdbcGateway.getUpdateCount(SysListProxy.getInteger(msg)));
        	break;
     		case GET_RESULT_SET:
	             SysListProxy.setInteger(sReply, jdbcGateway.getResultSet(SysListProxy.getInteger(msg)));
        	break;
		case GET_MORE_RESULTS:
             	     SysListProxy.setInteger(sReply, jdbcGateway.getMoreResults(SysListProxy.getInteger(msg)));
        	break;
		case EXECUTE:
		     SysListProxy.setInteger(sReply, jdbcGateway.execute(SysListProxy.getInteger(msg)));
		break;
		case STGETSTRING:
		     SysListProxy.setString(sReply, jdbcGateway.stgetString(SysListProxy.getInteger(msg),
						SysListProxy.getInteger(msg)));
		break;
		case IS_CURRENCY:
		     SysListProxy.setInteger(sReply, jdbcGateway.isCurrency(SysListProxy.getInteger(msg),
		     	    				       		               SysListProxy.getInteger(msg)));
		break;
		case GET_COLUMN_TYPE_NAME:
		     SysListProxy.setString(sReply, jdbcGateway.getColumnTypeName(SysListProxy.getInteger(msg),
	                                        	            SysListProxy.getInteger(msg)));
		break;
		case IS_NULLABLE:
		     SysListProxy.setInteger(sReply, jdbcGateway.isNullable(SysListProxy.getInteger(msg),
		     	    				       		       SysListProxy.getInteger(msg)));
		break;
		case GET_COLUMN_DISPLAY_SIZE:
		     SysListProxy.setInteger(sReply, jdbcGateway.getColumnDisplaySize(SysListProxy.getInteger(msg),
		     	    				       		       		      SysListProxy.getInteger(msg)));
		break;
		case IS_AUTOINCREMENT:
		     SysListProxy.setInteger(sReply, jdbcGateway.isAutoIncrement(SysListProxy.getInteger(msg),
		     	    				       		       		SysListProxy.getInteger(msg)));
		break;
		case IS_CASESENSITIVE:
		     SysListProxy.setInteger(sReply, jdbcGateway.isCaseSensitive(SysListProxy.getInteger(msg),
		     	    				       		            SysListProxy.getInteger(msg)));
	        break;
		case IS_READONLY:
		     SysListProxy.setInteger(sReply, jdbcGateway.isReadOnly(SysListProxy.getInteger(msg),
		     	    				       		      	 SysListProxy.getInteger(msg)));
	        break;
		case STGETTIME:
		     SysListProxy.setString(sReply, jdbcGateway.stgetTime(SysListProxy.getInteger(msg),
				                   SysListProxy.getInteger(msg)));
		break;
		case STGETTIMESTAMP:
		     SysListProxy.setString(sReply, jdbcGateway.stgetTimestamp(SysListProxy.getInteger(msg),
				                   SysListProxy.getInteger(msg)));
		break;
		case STGETDATE:
		     SysListProxy.setString(sReply, jdbcGateway.stgetDate(SysListProxy.getInteger(msg),
				                   SysListProxy.getInteger(msg)));
		break;
		case GET_ARG_RS:
		     SysListProxy.setInteger(sReply,jdbcGateway.getArgResultSet(SysListProxy.getInteger(msg),
		                                SysListProxy.getInteger(msg)));
		break;
		case GET_DB_NAME:
		     SysListProxy.setString(sReply, jdbcGateway.getDatabaseProductName(SysListProxy.getInteger(msg)));
		break;
		case IS_XA:
		     SysListProxy.setBoolean(sReply, jdbcGateway.isXA());
		break;
		case SET_XA_MODE:
		     SysListProxy.setInteger(sReply, jdbcGateway.setXAMode(SysListProxy.getInteger(msg)));
		break;
		case CONNECT_XA:
		     SysListProxy.setInteger(sReply, jdbcGateway.connectXA(SysListProxy.getString(msg),
		     	    				            	       SysListProxy.getString(msg)));
		break;
		case ROLLBACK_XA:
		     SysListProxy.setInteger(sReply, jdbcGateway.rollbackXA());
		break;
		case COMMIT_XA:
		     SysListProxy.setInteger(sReply, jdbcGateway.commitXA());
		break;
		case CGET_BLOB:
		     SysListProxy.setInteger(sReply, jdbcGateway.cgetBLOB(SysListProxy.getInteger(msg), SysListProxy.getInteger(msg)));
		break;
		case CGETBLOB_BYTES:
		     // Four integer arguments with a byte reply through setByte; GETBLOB_BYTES is the only
		     // other case that replies with bytes.
		     SysListProxy.setByte(sReply, jdbcGateway.cgetBLOBBytes(SysListProxy.getInteger(msg), SysListProxy.getInteger(msg),
		                                          SysListProxy.getInteger(msg),SysListProxy.getInteger(msg)));
		break;
		case CGET_CLOB:
		     SysListProxy.setInteger(sReply, jdbcGateway.cgetCLOB(SysListProxy.getInteger(msg), SysListProxy.getInteger(msg)));
		break;
		case CGET_CLOB_SUBSTR:
		     // Four integer arguments with a string reply; GET_CLOB_SUBSTR below has the same
		     // layout.
		     SysListProxy.setString(sReply, jdbcGateway.cgetCLOBSubstr(SysListProxy.getInteger(msg), SysListProxy.getInteger(msg)
		                                                              ,SysListProxy.getInteger(msg), SysListProxy.getInteger(msg)));
		break;
		case REMOVE_LOB:
		     SysListProxy.setInteger(sReply, jdbcGateway.removeLOB(SysListProxy.getInteger(msg), SysListProxy.getInteger(msg)));
		break;
		case GET_BLOB:
		     SysListProxy.setInteger(sReply, jdbcGateway.getBLOB(SysListProxy.getInteger(msg), SysListProxy.getInteger(msg)));
		break;
		case GET_CLOB:
		     SysListProxy.setInteger(sReply, jdbcGateway.getCLOB(SysListProxy.getInteger(msg), SysListProxy.getInteger(msg)));
		break;
		case GET_CLOB_SUBSTR:
		     SysListProxy.setString(sReply, jdbcGateway.getCLOBSubstr(SysListProxy.getInteger(msg), SysListProxy.getInteger(msg)
		                                                             ,SysListProxy.getInteger(msg), SysListProxy.getInteger(msg)));
		break;
		case GETBLOB_BYTES:
		     SysListProxy.setByte(sReply, jdbcGateway.getBLOBBytes(SysListProxy.getInteger(msg), SysListProxy.getInteger(msg)
		                        , SysListProxy.getInteger(msg), SysListProxy.getInteger(msg)));
		break;
                case INIT_STR_CONT:
		     SysListProxy.setInteger(sReply, jdbcGateway.initStrCont(SysListProxy.getInteger(msg)));
		break;
                case SET_BINARY_STREAM:
		     SysListProxy.setInteger(sReply, jdbcGateway.setBinaryStream(SysListProxy.getInteger(msg)
		                            , SysListProxy.getInteger(msg)));
		break;
                case SET_CHARACTER_STREAM:
		     SysListProxy.setInteger(sReply, jdbcGateway.setCharacterStream(SysListProxy.getInteger(msg)
		                            , SysListProxy.getInteger(msg)));
		break;
                case ADD_BYTE:
		     // The only case that reads bytes from the request, via getByte, after the leading
		     // integer.
		     SysListProxy.setInteger(sReply, jdbcGateway.addBytes(SysListProxy.getInteger(msg), SysListProxy.getByte(msg)));
		break;
                case ADD_STRING:
		     SysListProxy.setInteger(sReply, jdbcGateway.addString(SysListProxy.getInteger(msg), SysListProxy.getString(msg)));
		break;
                case RM_STR_CONT:
		     SysListProxy.setInteger(sReply, jdbcGateway.rmStrCont(SysListProxy.getInteger(msg)));
		break;
                case GET_PARAMETER_COUNT:
		     SysListProxy.setInteger(sReply, jdbcGateway.getParameterCount(SysListProxy.getInteger(msg)));
		break;
                case GET_PARAMETER_CLASS_NAME:
		     SysListProxy.setString(sReply, jdbcGateway.getParameterClassName(SysListProxy.getInteger(msg), SysListProxy.getInteger(msg)));
		break;
                case GET_PARAMETER_TYPE_NAME:
		     SysListProxy.setString(sReply, jdbcGateway.getParameterTypeName(SysListProxy.getInteger(msg), SysListProxy.getInteger(msg)));
		break;
                case GET_PARAMETER_MODE:
		     SysListProxy.setInteger(sReply, jdbcGateway.getParameterMode(SysListProxy.getInteger(msg), SysListProxy.getInteger(msg)));
		break;
                case GET_PARAMETER_TYPE:
		     SysListProxy.setInteger(sReply, jdbcGateway.getParameterType(SysListProxy.getInteger(msg), SysListProxy.getInteger(msg)));
		break;
                case GET_PARAMETER_PRECISION:
		     SysListProxy.setInteger(sReply, jdbcGateway.getParameterPrecision(SysListProxy.getInteger(msg), SysListProxy.getInteger(msg)));
		break;
                case GET_PARAMETER_SCALE:
		     SysListProxy.setInteger(sReply, jdbcGateway.getParameterScale(SysListProxy.getInteger(msg), SysListProxy.getInteger(msg)));
		break;
                case IS_PARAMETER_NULLABLE:
		     SysListProxy.setInteger(sReply, jdbcGateway.isParameterNullable(SysListProxy.getInteger(msg), SysListProxy.getInteger(msg)));
		break;
                case IS_PARAMETER_SIGNED:
		     SysListProxy.setInteger(sReply, jdbcGateway.isParameterSigned(SysListProxy.getInteger(msg), SysListProxy.getInteger(msg)));
		break;
		case TEST:
		     // Echoes the supplied string with a prefix, giving a round trip through the header,
		     // the dispatch and send that touches no JDBC code.
		     String test = SysListProxy.getString(msg);
		     SysListProxy.setString(sReply, "Test message: "+test);
		break;
		// An id without a case still gets a header and a string reply; the echo reads one string
		// from the request, so it expects a string to follow the id.
		default:
		     String test1 = SysListProxy.getString(msg);
		     SysListProxy.setString(sReply, "Unkown message: "+test1);
		break;
	     }
	// Reached only after the switch completes without an exception; each request that finishes
	// normally produces one send.
	outStream.send(0);
	if( logStream != null )
	    logStream.logApi(" << MESSAGE");

   }


    /**
     * Operation ids carried as the first integer of a request. Only the values matter, and they
     * must match the sender's numbering; switch cases need not follow numeric order, as the LOB
     * cases show. Duplicate values would not compile, because each is a case label.
     */
    private static final int GET_ERROR_TEXT         =  1;
	private static final int GET_STRING             =  2;
	private static final int SET_STRING             =  3;
	private static final int SET_VALUE              =  4;
	private static final int REGISTER_OUT_PARAMETER =  5;
	private static final int WAS_ERROR              =  6;
	private static final int NEXT                   =  7;
	private static final int	C_NEXT                 =  8;
	private static final int C_GET_STRING           =  9;
	private static final int	EXEC_UPDATE            = 10;
	private static final int CONNECT                = 11;
	private static final int CONNECT_WITH_PROP_STRING   = 12;
	private static final int	EXEC_QUERY               = 13;
	private static final int GET_TABLES                = 14;
	private static final int	GET_COLUMNS                = 15;
	private static final int	GET_PRIMARY_KEYS           = 16;
	private static final int GET_PROCEDURE_COLUMNS       = 17;
	private static final int GET_PROCEDURES              = 18;
	private static final int	COLUMN_COUNT               = 19;
	private static final int	GET_COLUMN_TYPE            = 20;
	private static final int	GET_PRECISION              = 21;
	private static final int	GET_SCALE                  = 22;
	private static final int	GET_COLUMN_NAME            = 23;
	private static final int COLUMN_TYPE_NAME            = 24;
	private static final int	REMOVE_STATEMENT           = 25;
	private static final int	REMOVE_RESULT_SET          = 26;
	private static final int	CLOSE_ALL                  = 27;
	private static final int REMOVE_CONNECTION            = 28;
	private static final int	SET_AUTO_COMMIT            = 29;
	private static final int COMMIT                      = 30;
	private static final int ROLLBACK                 = 31;
	private static final int GET_COLUMN_COUNT                = 32;
	private static final int PREPARE_STATEMENT                = 33;
	private static final int PREPARE_CALL                = 34;
	private static final int GET_N_ROWS                = 35;
	private static final int GET_ROWS                = 36;
	private static final int SET_VALUES                = 37;
	private static final int GET_UPDATE_COUNT                = 38;
	private static final int GET_RESULT_SET                = 39;
	private static final int GET_MORE_RESULTS                = 40;
	private static final int EXECUTE                = 41;
	private static final int STGETSTRING                = 42;
	private static final int IS_CURRENCY                = 43;
	private static final int GET_COLUMN_TYPE_NAME                = 44;
	private static final int IS_NULLABLE                = 45;
	private static final int GET_COLUMN_DISPLAY_SIZE                = 46;
	private static final int IS_AUTOINCREMENT                = 47;
	private static final int IS_CASESENSITIVE                = 48;
	private static final int IS_READONLY                = 49;
	private static final int STGETTIME                = 50;
	private static final int STGETTIMESTAMP                = 51;
	private static final int STGETDATE                = 52;
	private static final int GET_ARG_RS                = 53;
	private static final int GET_DB_NAME                = 54;
	private static final int IS_XA                = 55;
	private static final int SET_XA_MODE                = 56;
	private static final int CONNECT_XA                = 57;
	private static final int ROLLBACK_XA                = 58;
	private static final int COMMIT_XA                = 59;
	private static final int CGET_BLOB                = 60;
	private static final int CGETBLOB_BYTES                = 61;
	private static final int CGET_CLOB                = 62;
	private static final int CGET_CLOB_SUBSTR                = 63;
	private static final int REMOVE_LOB                = 64;
	private static final int GET_BLOB                = 65;
	private static final int GETBLOB_BYTES                = 66;
	private static final int GET_CLOB                = 67;
	private static final int GET_CLOB_SUBSTR                = 68;
	private static final int INIT_STR_CONT                = 69;
	private static final int SET_BINARY_STREAM                = 70;
	private static final int SET_CHARACTER_STREAM                = 71;
	private static final int ADD_BYTE                = 72;
	private static final int ADD_STRING                = 73;
	private static final int RM_STR_CONT                = 74;
	private static final int GET_PARAMETER_COUNT                = 75;
	private static final int GET_PARAMETER_CLASS_NAME                = 76;
	private static final int GET_PARAMETER_TYPE_NAME                = 77;
	private static final int GET_PARAMETER_MODE                = 78;
	private static final int GET_PARAMETER_TYPE                = 79;
	private static final int GET_PARAMETER_PRECISION                = 80;
	private static final int GET_PARAMETER_SCALE                = 81;
	private static final int IS_PARAMETER_NULLABLE                = 82;
	private static final int IS_PARAMETER_SIGNED                = 83;

	/**
	 * Sits outside the contiguous 1–83 range used by the JDBC operations.
	 */
	private static final int TEST               = 1000;

}
