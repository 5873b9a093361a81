/*
 * Holds the SQL metadata of one table column, built once from a compiler column definition and
 * then read through the SQLColumn accessors. The constructor copies names, numbers and type names,
 * resolving type names through a class's name lookup, and packs boolean attributes into a
 * column-modifier bit set, while constructTypeModifier fills a separate type-modifier bit set. The
 * backing field is found lazily through the owning class and cached. For columns instantiated from
 * an embedded object, the containing class is found by walking to the containing column in the
 * same table. Ordering uses the column number alone, while equality also needs the same name and
 * table name.
 */
package com.selberix.cache.metadata;

import com.selberix.cache.quick.TableBasedClass;
import com.selberix.classes.Compiler.LG.JavaColumnDef;
import com.selberix.objects.CacheException;
import com.selberix.objects.SystemError;
import com.selberix.objects.reflect.AbstractTypeInfoImpl;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.SQLColumn;
import com.selberix.objects.reflect.TableMetadata;

abstract class ColumnMetadataImpl 
	extends AbstractTypeInfoImpl
	implements SQLColumn, Comparable {
	/**
	 * Name used to find the backing field; falls back to the column name when the definition gives
	 * no property name.
	 */
	private String mFieldName;
    private CacheField mField;
    private String mName;
    private String mTypeName;
    private int mNumber;
	/**
	 * Number of the column this one sits inside, or -1 when there is none (see
	 * getContainingColumn).
	 */
	private int mContainingColumn;
    private String mExternalName;
    private String mInvoker;
    private String mNativeClass;
    private boolean mIsReference;
    private int mDataTypeColumn;
    /**
     * Bit set of the IS_* flags below plus TO_BE_INSTANTIATED_FROM_EMBEDDED; each flag is its own
     * bit, so flags combine with OR and are tested with AND.
     */
    private int mColumnModifiers;
    private int mJDBCType;
    TableMetadata mTable;
    CacheClassMetadataImpl mClass;
    private static final int IS_HIDDEN = 0x01;
    private static final int IS_ROW_ID_COLUMN = 0x02;
    private static final int IS_PARENT_ID_COLUMN = 0x04;
    private static final int IS_X_CLASSNAME = 0x08;
    private static final int IS_FOR_EMBEDDED_FIELD = 0x10;
    protected static final int IS_FROM_EMBEDDED_FIELD = 0x20;
    private static final int IS_DEFINED_IN_SUPER = 0x40;
    private static final int IS_INSERTABLE = 0x80;
    private static final int IS_UPDATEABLE = 0x100;
	private static final int TO_BE_INSTANTIATED_FROM_EMBEDDED = 0x200;
	/**
	 * Separate bit set filled by constructTypeModifier; it shares no bits or storage with
	 * mColumnModifiers.
	 */
	private int mTypeModifier;

    ColumnMetadataImpl( TableMetadata table,  
                        CacheClassMetadataImpl cls,
                        CacheClassMetadataImpl typeClass,
                        JavaColumnDef columnDef ) 
	throws CacheException {
        mTable = table;
        mFieldName = columnDef.getpropName();
        mName = columnDef.getname();
		if( mFieldName == null ) {
			mFieldName = mName;
		}
        mNumber = columnDef.getcolNumber();
        mClass = cls;
		
		// A null type class means names are resolved through the owning class itself.
		if( typeClass == null ) {
			typeClass = cls;
		}
		
		mContainingColumn = columnDef.getcontainingColumn();
        

        mExternalName = columnDef.getExternalName();
		if( mExternalName == null ) {
			mExternalName = mName;
		}
        mIsReference = columnDef.getIsReference();
        mDataTypeColumn = columnDef.getDataTypeColumn();
        mJDBCType = columnDef.getJDBCCode();

        mInvoker = typeClass.lookupName( columnDef.getInvoker() );
        mNativeClass = typeClass.lookupName( columnDef.getNativeClass() );
		
		// Reference columns take their type name from the referenced class, all others from the
		// data type.
		if( mIsReference ) {
			mTypeName = typeClass.lookupName( columnDef.getReferenceClass() );
		}
		else {
			mTypeName = typeClass.lookupName( columnDef.getDataType() );
		}
			
		mColumnModifiers = 0;
        if( columnDef.getisHidden() ) {
           mColumnModifiers |= IS_HIDDEN; 
        }
        

        if( columnDef.getisRowID() ) {
           mColumnModifiers |= IS_ROW_ID_COLUMN; 
        }
        
        
        if( columnDef.getisXClassName())  {
           mColumnModifiers |= IS_X_CLASSNAME; 
        }
        
        
        if( columnDef.getisEmbedded() ) {
           mColumnModifiers |= IS_FOR_EMBEDDED_FIELD; 
        }

		if( columnDef.getisContainedInEmbedded() ) {
		   mColumnModifiers |= IS_FROM_EMBEDDED_FIELD; 
		}
  
		if( columnDef.getToBeInstantiatedFromEmbedded() ) {
			mColumnModifiers |= TO_BE_INSTANTIATED_FROM_EMBEDDED; 
		}
  
        if( columnDef.getisDefinedInSuper() ) {
           mColumnModifiers |= IS_DEFINED_IN_SUPER; 
        }


        if( columnDef.getInsertable() ) {
           mColumnModifiers |= IS_INSERTABLE; 
        }

        
        if( columnDef.getUpdateable() ) {
           mColumnModifiers |= IS_UPDATEABLE; 
        }
        
        // Column number 0 marks the parent id column, so no definition flag is needed for it.
        if( columnDef.getcolNumber() == 0 ) {
           mColumnModifiers |= IS_PARENT_ID_COLUMN; 
        }
		
		// Runs last because it reads mClass, which is assigned above.
		constructTypeModifier( columnDef );

           
    }

    public String getFieldName() {
        return mFieldName;
    }
    
    /**
     * Lazily resolves and caches the field; a null result is not cached, so later calls retry the
     * lookup. Table-based classes resolve by the column object itself, other classes by field
     * name.
     */
    public CacheField getField() 
    throws CacheException {
        if( mField == null ) {
            if( mClass == null ) {
                return null;
            } else
			if( mClass instanceof TableBasedClass ) {
				mField = ((TableBasedClass)mClass).getColumnBasedField( this );
            } else {
				if( mFieldName == null ) {
                    return null;
                }
                else {
                    mField = mClass.getField( mFieldName );
                }
            }
		}
		return mField;
	}

	/**
	 * A column without a resolvable field is never a version column.
	 */
	public boolean isVersionColumn() 
	throws CacheException {
		CacheField field = getField();
		if( field == null ) {
			return false;
		}
		else {
			return field.isVersionField();
		}
	}

    public TableMetadata getContainingTable() {
        return mTable;
    }
    
    /**
     * For an ordinary column this is the owning class. For a column instantiated from an embedded
     * object, it asks the containing column for its own containing class (which may recurse up a
     * chain), then returns the type of that column's field in it, or that class itself when the
     * field is absent. A missing containing column is a SystemError.
     */
    public CacheClass getContainingClass() 
    throws CacheException {
    	if( !isFromEmbeddedObject() ) {
			return mClass;
		}
		else {
			CacheClass impl = null;
			SQLColumn ref = getContainingColumn();
			if( ref != null ) {
				impl = ref.getContainingClass();
				CacheField field = impl.getField( ref.getFieldName() );
				if( field != null ) {
					impl = field.getType();
				}
				return impl;
			}
			else { 
				throw new SystemError( "No parent column for column " + getName() + " in table " + mTable.getName() );	                                    
			}                          
		}
    }
    
    
    public String getName() {
        return mName;
    }

    public int getNumber() {
        return mNumber;
    }

	public Integer getNumberWrapper() {
		return new Integer( getNumber() );
	}

    public boolean isHidden() {
        return (mColumnModifiers & IS_HIDDEN) != 0;
    }
    
    public boolean isParentIdColumn() {
        return (mColumnModifiers & IS_PARENT_ID_COLUMN) != 0;
    }
    
    public boolean isRowIdColumn() {
        return (mColumnModifiers & IS_ROW_ID_COLUMN) != 0;
    }
    
    public int getContainingColumnNumber() {
        return mContainingColumn;
    }
    
    /**
     * -1 means no containing column; a lookup that throws is also reported as null, so callers
     * cannot tell the two cases apart.
     */
    public SQLColumn getContainingColumn() {
        if( getContainingColumnNumber() == -1 ) {
            return null;
        }
        else {
            try{
                return mTable.getColumn( getContainingColumnNumber() );
            } catch( CacheException ex ) {
                return null;
            }
        }        
    }
    
    public boolean isDefinedInSuper() {
        return (mColumnModifiers & IS_DEFINED_IN_SUPER) != 0;
    }

	/**
	 * The serial and embedded names share one bit: isForEmbeddedObject below returns this same
	 * result.
	 */
	final public boolean isForSerialField() {
		return (mColumnModifiers & IS_FOR_EMBEDDED_FIELD) != 0; 
	}
	
	final public boolean isFromSerialField() {
		return (mColumnModifiers & IS_FROM_EMBEDDED_FIELD) != 0; 
	}

	/**
	 * Tests TO_BE_INSTANTIATED_FROM_EMBEDDED, not IS_FROM_EMBEDDED_FIELD, which isFromSerialField
	 * tests.
	 */
	final public boolean isFromEmbeddedObject() {
		return (mColumnModifiers & TO_BE_INSTANTIATED_FROM_EMBEDDED) != 0; 
	}
	
	final public boolean isForEmbeddedObject() {
		return isForSerialField();
	}

    public boolean isXClassName() {
        return (mColumnModifiers & IS_X_CLASSNAME) != 0;
    }

    public boolean isInsertable() {
        return (mColumnModifiers & IS_INSERTABLE) != 0;
    }

    public boolean isUpdateable() {
        return (mColumnModifiers & IS_UPDATEABLE) != 0;
    }
	
	
	/**
	 * Orders by column number and also accepts a bare Integer, so a sorted column list can be
	 * searched by number; any other argument type raises ClassCastException. Example: column 3
	 * against Integer 5 gives a negative result.
	 */
	public int compareTo( Object o ) {
		if( o instanceof Integer ) {
			return getNumberWrapper().compareTo( (Integer)o );
		}
		else {
            ColumnMetadataImpl other = (ColumnMetadataImpl)o;
			return getNumberWrapper().compareTo( other.getNumberWrapper() );
		}	
	}
	
	/**
	 * Resets the type modifier, then ORs in at most one collection bit ("ARRAY" adds 1, "LIST"
	 * adds 8, anything else or null adds none) and at most one value for classType 1, 2 or 3.
	 * Example: a LIST column with classType 3 ends with 8 | 256 = 264.
	 */
	protected void constructTypeModifier( JavaColumnDef columnDef ) 
	throws CacheException {
		clearTypeModifier();
        String checkType = mClass.lookupName( columnDef.getCollectionType() );
		if( checkType != null ) {
			if( checkType.equals( "ARRAY" ) ) {
				addTypeModifier( 1 );
			} else
			if( checkType.equals( "LIST" ) ) {
				addTypeModifier( 8 );
			} 
		}	
		// modifier bits depending on the kind of the column's class
        int classType = columnDef.getclassType();
		if( classType == 1 ) {
			addTypeModifier( 4608 );
		} else
		if( classType == 2 ) {
			addTypeModifier( 8704 );
		} else
		if( classType == 3 ) {
			addTypeModifier( 256 );
		}
	}
	
	public final void clearTypeModifier() {
		mTypeModifier = 0;
	}
	
	/**
	 * Clears the given bits from the column modifiers, not from the type modifiers.
	 */
	public final void clearColumnModifier( int modifier ) {
		mColumnModifiers &= ~modifier;
	}

	public final void addTypeModifier( int modifier ) {
		mTypeModifier |= modifier;
	}
	
	public int getTypeModifiers() {
		return mTypeModifier;
	}
                                 
    public String getExternalName() {
        return mExternalName;
    }
   
    public int getDataTypeColumn() {
        return mDataTypeColumn;
    }
    
    public boolean isReference() {
        return mIsReference;
    }
    
	public String getTypeName() {
		return mTypeName;
	}
	
	public int getJDBCType() {
		return mJDBCType;
	}
    
	/**
	 * Two columns are equal when name, number and containing table name all match; the other side
	 * may be any SQLColumn implementation.
	 */
	public boolean equals( Object o ) {
		if( o == null ) {
			return false;
		}
		if( !(o instanceof SQLColumn) ) {
			return false;
		}
		SQLColumn col = (SQLColumn)o;
		if( !mName.equals( col.getName() ) ) {
			return false;
		}
		if( mNumber != col.getNumber() ) {
			return false;
		}
		if( !mTable.getName().equals( col.getContainingTable().getName() ) ) {
			return false;
		}
		return true;
	}

	/**
	 * Uses only name and number, which equal columns always share, so it stays consistent with
	 * equals.
	 */
	public int hashCode() {
		return mName.hashCode() * 31 + mNumber;
	}

    public String getNativeClass() {
        return mNativeClass;
    }

    public String getInvoker() {
        return mInvoker;
    }
	
	/**
	 * Produces "table.name[number]", with an empty table part when there is no table.
	 */
	public String toString() {
		String tableName = "";
		if( mTable != null ) {
		    tableName = mTable.getFullName();
		}
		return tableName + "." + mName + "[" + mNumber + "]";
	}
}
