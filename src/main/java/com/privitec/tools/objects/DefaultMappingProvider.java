/*
 * Maps Java classes and bean properties to target class names, field names, SQL table names and
 * collection kinds. A property's type goes from its PropertyDescriptor, through an optional
 * GenericsProcessor helper found by reflection that yields collection or map element types, then
 * through isPredefinedClass (arrays, collections, maps, primitive and wrapper types, date types,
 * special classes, generated classes with CACHE_CLASS_NAME), and last to the MappingToolInterface,
 * which must accept the class as a dependency before naming it. All name rewriting goes through
 * one shared NameConversionUtil. Setters change access type, access level, projection package and
 * generics handling for later calls only, and many interface methods return fixed null, false or
 * -1 values.
 */
package com.privitec.tools.objects;

import com.selberix.cache.ClassAnalizer;
import com.selberix.cache.ClassGenerationConstants;
import com.selberix.cache.NameConversionUtil;
import com.selberix.cache.jdbcutil.SQLReservedWords;
import com.selberix.objects.Id;
import com.selberix.objects.Oid;
import com.selberix.objects.SList;
import com.selberix.objects.reflect.CacheIndexInfo;
import com.selberix.objects.reflect.CacheRelationshipInfo;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultMappingProvider implements Java2DBMapping {

  /**
   * One instance serves every name method, so replacements set through setDefaultReplacement apply
   * to all later class and field names from this provider.
   */
  private final NameConversionUtil mNameConversionUtil = new NameConversionUtil();
  
  /**
   * Consulted only by inferCacheClassName, for classes that no predefined rule matches.
   */
  private MappingToolInterface mClassNameMapper;
  private boolean mUpperCaseNames = false;
  private boolean mUseGettersOnly;
  private boolean mIgnoreNestedGenerics = false;

  /**
   * Static-style helper method of GenericsProcessor, or null when that class cannot be loaded;
   * null turns off element-type lookup, so collection and map properties fall back to their
   * declared type.
   */
  Method mGetCollectionElementType;
  /**
   * Filled on the first isSpecialClass call and keyed by exact Class objects.
   */
  private static Map SPECIAL_CLASSES_MAP = null;

  public DefaultMappingProvider(MappingToolInterface classNameMapper) {
    mClassNameMapper = classNameMapper;
    // Looked up once here; the result stays fixed for the life of the instance.
    mGetCollectionElementType = lookupGenericProcessor();
  }

  private int mDefaultAccessLevel = 1;

  public int getAccessLevel(Class aClass) {
    return mDefaultAccessLevel;
  }

  private int mDefaultAccessType = -1;

  public int getAccessType(Class aClass) {
    // Precedence is a positive explicit default, then the getters-only flag, then the fallback;
    // with mDefaultAccessType still -1 and mUseGettersOnly true the result is 12002, and 0 or any
    // negative value also falls through.
    if (mDefaultAccessType > 0)
      return mDefaultAccessType;

    if (mUseGettersOnly)
      return 12002;

    return 12006;
  }

  public void setUseGettersOnly(boolean useGettersOnly) {
    mUseGettersOnly = useGettersOnly;
  }

  public void setDefaultAccessType(int defaultAccessType) {
    mDefaultAccessType = defaultAccessType;
  }

  public void setDefaultAccessLevel(int defaultAccessLevel) {
    mDefaultAccessLevel = defaultAccessLevel;
  }

  private String mDefaultJavaProjectionPackage = null;

  /**
   * An explicit default wins for every class; otherwise a class in app.model gives
   * "app.model.cache", and one with a null or empty package name gives "cache".
   */
  public String getJavaProjectionPackage(Class aClass) {
    if (mDefaultJavaProjectionPackage != null)
      return mDefaultJavaProjectionPackage;
    String packageName = javaPackageName(aClass);
    if (packageName == null || packageName.length() == 0) {
      return "cache";
    } else {
      return packageName + ".cache";
    }

  }

  public void setDefaultJavaProjectionPackage(String defaultJavaProjectionPackage) {
    mDefaultJavaProjectionPackage = defaultJavaProjectionPackage;
  }

  /**
   * A collection or map property resolves to its element type's name when the helper finds one;
   * otherwise the declared type goes through inferCacheClassName, which names any Collection or
   * Map "%Library.Persistent". A member that is not a PropertyDescriptor fails the cast with
   * ClassCastException.
   */
  public String cacheFieldTypeFor(Object objectMember) {
    Class fieldType = typeOfField((PropertyDescriptor)objectMember);
    String collElemType = getCollectionElementType(objectMember, fieldType);
    if (collElemType != null)
      return collElemType;

    return inferCacheClassName(fieldType);
  }

  /**
   * Same route as cacheFieldTypeFor but stays with Java classes; non-collection properties, or
   * ones whose element type the helper cannot find, return the declared type.
   */
  public Class javaFieldTypeFor(Object objectMember) {
    Class fieldType = typeOfField((PropertyDescriptor)objectMember);
    Class collElemType = getCollectionElementJavaType(objectMember, fieldType);
    if (collElemType != null)
      return collElemType;

    return fieldType;
  }


  public CacheRelationshipInfo relationshipFor(Object objectMember) {
    return null;
  }
  
  /**
   * Arrays are tested first because they are neither Collection nor Map; int[] and String[] give
   * 33032 since testForPrimitiveType maps both component types, Object[] and any Collection give
   * 520, Map gives 513, and anything else gives 0.
   */
  private static int cacheCollectionTypeFor(Class objectType) {
    if (objectType.isArray()) {
      Class componentType = objectType.getComponentType();
      if (testForPrimitiveType(componentType) != null) {
        return 33032;
      } else {
        return 520;
      }
    } else if (Collection.class.isAssignableFrom(objectType)) {
      return 520;
    } else if (Map.class.isAssignableFrom(objectType)) {
      return 513;
    }
    return 0;
  }

  private String getCollectionElementType(Object member, Class fieldType) {
    if (
        !Collection.class.isAssignableFrom(fieldType) &&
        !Map.class.isAssignableFrom(fieldType)
        )
      return null;
    if (mGetCollectionElementType == null)
      return null;
    if (!(member instanceof PropertyDescriptor))
      return null;
    try {
      // The target is null, so the looked-up method must be static; the flag is boxed because
      // invoke takes Object[], and a null result means the element type is unknown.
      Class elementType = (Class)mGetCollectionElementType.invoke(null, new Object[]{member,new Boolean(mIgnoreNestedGenerics)});
      if (elementType == null)
        return null;
      return inferCacheClassName(elementType);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException("Unexpected error: method " + mGetCollectionElementType.toString() + " is not accessible.");
    } catch (InvocationTargetException e) {
      // A failure inside the helper is rethrown unchecked with the helper's own message, so
      // callers see which property could not be typed.
      throw new IllegalStateException("Can not determine type of field "+member.toString() + ". Caused by: " + e.getTargetException().getMessage());
    }
  }

  /**
   * Same guards and reflective call as getCollectionElementType, but returns the raw Class without
   * name inference; the two must change together to stay consistent.
   */
  private Class getCollectionElementJavaType(Object member, Class fieldType) {
    if (
        !Collection.class.isAssignableFrom(fieldType) &&
        !Map.class.isAssignableFrom(fieldType)
        )
      return null;
    if (mGetCollectionElementType == null)
      return null;
    if (!(member instanceof PropertyDescriptor))
      return null;
    try {
      Class elementType = (Class)mGetCollectionElementType.invoke(null, new Object[]{member,new Boolean(mIgnoreNestedGenerics)});
      return elementType;
    } catch (IllegalAccessException e) {
      throw new IllegalStateException("Unexpected error: method " + mGetCollectionElementType.toString() + " is not accessible.");
    } catch (InvocationTargetException e) {
      throw new IllegalStateException("Can not determine type of field "+member.toString() + ". Caused by: " + e.getTargetException().getMessage());
    }
  }

  /**
   * Checks only one nesting level: int[][] has component int[] whose inner int maps, giving
   * "%Library.ListOfDataTypes", while int[][][] has inner int[], which does not map, giving
   * "%Library.ListOfObjects".
   */
  private String getArrayElementType(Class arrayType) {
    Class componentType = arrayType.getComponentType();
    String elementType = testForPrimitiveType(componentType);
    if (elementType != null)
      return elementType;
    if (componentType.isArray()) { 
      if (testForPrimitiveType(componentType.getComponentType()) == null) {
        return "%Library.ListOfObjects";  
      }
      return "%Library.ListOfDataTypes";
    }
    
    if (Collection.class.isAssignableFrom(componentType)) {
      return "%Library.ListOfObjects";
    }
    
    if (Map.class.isAssignableFrom(componentType)) {
      return "%Library.ListOfObjects";
    }

    return inferCacheClassName(componentType);
  }

  /**
   * Resolves a name without touching the mapper; Collection and Map are caught before the
   * primitive test, and a reflection failure on a generated class is swallowed so the method
   * returns null.
   */
  private String isPredefinedClass(Class objectType) {
    if (objectType.isArray()) {
      return getArrayElementType(objectType);
    }

    if (Collection.class.isAssignableFrom(objectType)) {
      return "%Library.Persistent";
    }
    
    if (Map.class.isAssignableFrom(objectType)) {
      return "%Library.Persistent";
    }
    
    String primitiveType = testForPrimitiveType(objectType);
    if (primitiveType != null) {
      return primitiveType;
    } 

    String specialClass = isSpecialClass(objectType);
    if (specialClass != null) {
      return specialClass;
    }

    if (ClassGenerationConstants.BASE_CACHE_CLASS.isAssignableFrom(objectType)){
      try {
        return getCacheClassName(objectType);
      } catch (Exception e) {
        //noop, may come here only by bug
      }
    }

    return null;
  }

  private String inferCacheClassName(Class objectType) {
    String predefinedClass = isPredefinedClass(objectType);
    if (predefinedClass != null) {
      return predefinedClass;
    }

    // registerDependency's answer decides whether the mapper names the class or null is returned
    // to the caller.
    if (mClassNameMapper.registerDependency(objectType)) {
      return mClassNameMapper.cacheClassNameFor(objectType);
    } else {
      return null;
    }

  }

  /**
   * A class named Order$Line in app.model becomes "app.model.Order$Line" before dollar then
   * underscore replacement, and a class with no package becomes "User.Order$Line" in the same way.
   */
  public String cacheClassNameFor(Class javaClass) {
    String packageName = javaPackageName(javaClass);
    boolean doPackage = packageName != null && packageName.length() > 0;
    if (!doPackage) {
      packageName = "User";
    }
    return replaceUnderscores(replaceDollars(packageName + '.' + javaShortClassName(javaClass)));
  }

  public String sqlTableNameFor(Class javaClass) {
    String tableName = javaShortClassName(javaClass);
    // Only the short name is checked, so a class named Order becomes "_Order" when
    // SQLReservedWords reports that word as reserved.
    if (SQLReservedWords.isReserved(tableName))
      tableName = "_" + tableName;
    return tableName;
  }

  public static String javaPackageName(Class javaClass) {
    Package jpackage = javaClass.getPackage();
    if (jpackage == null)
      return null;
    return jpackage.getName();
  }

  public static String javaShortClassName(Class javaClass) {
    String name = javaClass.getName();
    int lastDotPos = name.lastIndexOf('.');
    // Nested classes keep their dollar part, so "a.B$C" yields "B$C".
    if (lastDotPos > 0)
      name = name.substring(lastDotPos + 1);
    return name;
  }

  public String cacheFieldNameFor(Object objectMember) {
    String fieldName = javaFieldNameFor(objectMember);
    // Tested before case change and character replacement, so this one name maps straight to
    // "%Version".
    if ("_Version".equals(fieldName))
      return "%Version";
    if (mUpperCaseNames) {
      // An empty field name here throws StringIndexOutOfBoundsException; note underscores are
      // replaced before dollars, the reverse of cacheClassNameFor.
      char firstChar = fieldName.charAt(0);
      if (Character.isLowerCase(firstChar))
        fieldName = Character.toUpperCase(firstChar) + fieldName.substring(1);
    }
    return replaceDollars(replaceUnderscores(fieldName));
  }

  public String primaryKeyNameFor(Class javaClass) {
    return null;
  }

  public CacheIndexInfo[] allIndicesFor(Class javaClass) {
    return null;
  }


  /**
   * Returns the class name without its package.
   */
  public String getJavaProjectionClassName(Class javaClass) {
    String name = javaClass.getName();
    int lastDotPos = name.lastIndexOf('.');
    // Classes in the default package have no dot, so their full name is returned as is.
    if (lastDotPos < 0)
      return name;
    return name.substring(lastDotPos + 1);
  }

  public boolean isSerial(Class javaClass) {
    return false;
  }

  public String sqlColumnNameFor(Object objectMember) {
    return null;
  }

  public String packageNameFor(Class javaClass) {
    return null;
  }

  public String getVersionID(Class javaClass) {
    return null;
  }

  public int getPropertyKind(Object objectMember) {
    // Uses the declared property type only, so a List of String properties gives 520 whatever its
    // element type.
    Class objectType = typeOfField((PropertyDescriptor)objectMember);
    return cacheCollectionTypeFor(objectType);
  }

  public boolean isFetchTypeEager(Object fieldOrMethod) {
    return false;
  }

  public boolean isClassTransient(Class aClass) {
    return false;
  }

  /**
   * Tests is class member transient or not.
   */
  public boolean isMemberTransient(Object member) {
    return false;
  }

  public Map getPropertyParameters(Object member) {
    return null;
  }

  public String getDatabaseID(Class aClass) {
    return null;
  }

  public int getDatabaseIDType(Class aClass) {
    return -1;
  }

  public void close() {
  }

  public String sqlSchemaNameFor(Class aClass) {
    return null;
  }

  public void setHelperMapping(Java2DBMapping delegate) {
  }

  public boolean isPopulatable(Class aClass) {
    return false;
  }

  public boolean isXMLSerializable(Class aClass) {
    return false;
  }

  public Map getClassParameters(Class aClass) {
    return null;
  }

  public List getNamedQueries(Class aClass) {
    return null;
  }

  public String getExtendedClass(Class aClass) {
    return null;
  }

  public String[] getImplementedClasses(Class aClass) {
    return null;
  }

  public boolean isPropertyRequired(Object member) {
    return false;
  }

  // -------------------- service methods --------------------

  protected static Class typeOfField(PropertyDescriptor member) {
    return member.getPropertyType();
  }

	protected static String javaFieldNameFor(Object objectMember) {
    String fieldName = null;

		// Three member kinds are understood; any other object, or null, leaves the name null for
		// the caller.
		if (objectMember instanceof PropertyDescriptor)
			fieldName = ((PropertyDescriptor)objectMember).getName();
		else if (objectMember instanceof Field)
			fieldName = ((Field)objectMember).getName();
    else if (objectMember instanceof Method)
      fieldName = ClassAnalizer.methodName2PropertyName(((Method)objectMember).getName());

    return fieldName;
	}
    
	/**
	 * If the java type is mapped to a primitive type, then it's type is
	 * returned, otherwise null
	 */
	protected static String testForPrimitiveType(Class t) {
		// Both the boxed and primitive forms of each number type map to the same library name, and
		// char and byte are treated as integers.
		if (t.equals(Integer.class) ||
        t.equals(int.class)) {	
      return "%Library.Integer";		
		}
		if (t.equals(Long.class) ||
        t.equals(long.class)) {
			return "%Library.Integer";			
		}
        
        if (t.equals(BigInteger.class) ||
                t.equals(long.class)) {
            return "%Library.Integer";
        }
		if (t.equals(Short.class) ||
        t.equals(short.class)) {
			return "%Library.Integer";			
		}
		if (t.equals(Float.class) ||
        t.equals(float.class)) {
			return "%Library.Float";					
		}
		if (t.equals(Double.class) ||
        t.equals(double.class)) {
			return "%Library.Float";			
		}
        if (t.equals(BigDecimal.class) ||
        t.equals(double.class)) {
            return "%Library.Float";
        }
		if (t.equals(Character.class) ||
        t.equals(char.class)) {
      return "%Library.Integer";			
		}
		if (t.equals(Byte.class) ||
        t.equals(byte.class)) {
      return "%Library.Integer";			
		}
		if (t.equals(Boolean.class) ||
        t.equals(boolean.class)) {
			return "%Library.Boolean";			
		}
		// String counts as a primitive here, so String[] arrays take the primitive branch in
		// cacheCollectionTypeFor and getArrayElementType.
		if (t.equals(String.class)) {
      return "%Library.String";
		}
		if (t.equals(java.sql.Date.class)) {
			return "%Library.Date";			
		}
        if(t.equals(java.util.Date.class)){
            return "%Library.Date";
        }
		if (t.equals(java.sql.Time.class)) {
			return "%Library.Time";			
		} 
		// equals tests exact classes, so Timestamp is never caught by the java.util.Date check
		// above even though it extends that class.
		if (t.equals(java.sql.Timestamp.class)) {
			return "%Library.TimeStamp";							
		}
		return null;
	}

  private static String getCacheClassName(Class cacheJavaClass) throws Exception {
    // getDeclaredField sees only fields declared by this exact class, so a name inherited from a
    // superclass throws NoSuchFieldException, which isPredefinedClass turns into null.
    Field classNameField = cacheJavaClass.getDeclaredField("CACHE_CLASS_NAME");
    if (Modifier.isStatic(classNameField.getModifiers())){
      // Lets a non-public static constant be read; the value is cast to String, so a field of
      // another type throws ClassCastException.
      classNameField.setAccessible(true);
      return (String)classNameField.get(null);
    }else{
      throw new Exception("Class "+cacheJavaClass.getName()+" does not seem to be a Cache class");
    }
  }

  private static String isSpecialClass(Class objectType) {
    if (SPECIAL_CLASSES_MAP == null)
      initSpecialClassesMap();
    // Exact-class lookup: subclasses of Oid, Id or SList are not matched and go on to the later
    // rules.
    return (String)SPECIAL_CLASSES_MAP.get(objectType);
  }

  private static void initSpecialClassesMap() {
    SPECIAL_CLASSES_MAP = new HashMap();
    SPECIAL_CLASSES_MAP.put(Oid.class, "%Library.String");
    SPECIAL_CLASSES_MAP.put(Id.class, "%Library.String");
    SPECIAL_CLASSES_MAP.put(SList.class, "%Library.List");
  }

  // -------------------- support for name conversions --------------------

  public NameConversionUtil getNameConversionUtil() {
    return mNameConversionUtil;
  }

  public void setDefaultReplacement(char character, String replacement) {
    // Changes the shared converter, so names produced after this call differ from those produced
    // before it.
    mNameConversionUtil.setDefaultReplacement(character, replacement);
  }

  public String replaceDollars(String name) {
    return mNameConversionUtil.replaceDollars(name);
  }

  public String replaceUnderscores(String name) {
    return mNameConversionUtil.replaceUnderscores(name);
  }

  public String replace(String name, char character, String replacement) {
    return mNameConversionUtil.replace(name, character, replacement);
  }

  /**
   * Looks up the optional GenericsProcessor helper in this package;
   * returns null when the helper class is absent.
   */
  public Method lookupGenericProcessor() {
    // Built from the runtime class, so a subclass in another package searches its own package for
    // GenericsProcessor.
    String className = this.getClass().getPackage().getName()+".GenericsProcessor";
    String methodName = "getCollectionElementType";
    Class genericProcessorClass;
    try {
      genericProcessorClass = Class.forName(className);
    }  catch (ClassNotFoundException e) {
      // An absent helper is a normal case that simply disables element-type lookup.
      return null;
    }
    try {
      return genericProcessorClass.getMethod(methodName, new Class[]{PropertyDescriptor.class, boolean.class});
    } catch (NoSuchMethodException e) {
      // A helper class that exists but lacks a public (PropertyDescriptor, boolean) method stops
      // construction with an unchecked exception instead of silently disabling lookup.
      throw new IllegalStateException("Unexpected error: class " + className + " has no method "+methodName);
    }
  }

  public boolean isIgnoreNestedGenerics() {
    return mIgnoreNestedGenerics;
  }

  public void setIgnoreNestedGenerics(boolean ignoreNestedGenerics) {
    // Read on every element-type lookup, so the new value affects all later cacheFieldTypeFor and
    // javaFieldTypeFor calls.
    mIgnoreNestedGenerics = ignoreNestedGenerics;
  }

}
