/*
 * Builds, at run time and with ASM, a helper class for a persistent POJO described by a
 * CacheClass. It defines that class in the POJO's class loader through a reflective handle to
 * ClassLoader.defineClass, constructs it with the CacheClass and publishes the object in the
 * helper's static instance field. The generated code reads and writes POJO properties by numeric
 * index, reports their types and copies column values into a dataholder. It also derives ids,
 * primary keys and version values and checks quick-save eligibility, using public accessors where
 * they exist and fields otherwise. dump calls the generators in a fixed order over shared static
 * state: fieldData collects non-public fields that need reflective access, currentName names the
 * class being built, and hasIdPlaceholder may be cleared by the id getter generator. Because that
 * state is static, getHelper runs generation while holding the monitor of this class object.
 */
package com.selberix.codegenerator.helpers;

import com.selberix.cache.ClassAnalizer;
import com.selberix.cache.quick.ColumnOnlyField;
import com.selberix.cache.quick.TableBasedClass;
import com.selberix.objects.CacheException;
import com.selberix.objects.Logger;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.CandidateKeyInfo;
import com.selberix.objects.reflect.SQLColumn;
import com.privitec.runtime.JalapenoBasicHelper;
import com.privitec.runtime.JalapenoHelperInterface;
import com.privitec.runtime.PojoOperations;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Implements Opcodes so the ASM opcode and access constants can be used unqualified.
 */
public class PojoHelperGen implements Opcodes {

	/**
	 * Reflective handle to the protected ClassLoader.defineClass(String, byte[], int, int,
	 * ProtectionDomain). The static initializer looks it up once and makes it accessible;
	 * defineClass below invokes it on the target loader.
	 */
	private static Method	DEFINE_CLASS;
	/**
	 * Every generated helper is defined with the protection domain of this generator class,
	 * captured once inside a privileged block.
	 */
	private static final ProtectionDomain PROTECTION_DOMAIN = (ProtectionDomain)
		AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				// Resolves this class lazily through loadClass, caching it in pojoHelperGenClass,
				// and reads its protection domain.
				Class clazz = (pojoHelperGenClass == null ? (pojoHelperGenClass= PojoHelperGen.loadClass("com.selberix.codegenerator.helpers.PojoHelperGen")) : pojoHelperGenClass);
				return clazz.getProtectionDomain();
			}
		});

	/**
	 * Set of FieldData entries for non-public POJO fields that the generated code reaches through
	 * java.lang.reflect.Field. It is cleared at the start of each dump and consumed by
	 * generateStaticInitializer, which declares and fills one static _access field per entry.
	 */
	private static Set fieldData = new HashSet();
	
	/**
	 * Best candidate key of the class being generated, assigned by generateGetPrimaryKey.
	 */
	private static CandidateKeyInfo pkInfo;
	/**
	 * Internal, slash-separated name of the helper class under construction; generated GETSTATIC
	 * and PUTSTATIC instructions on the helper's own static fields use it as the owner.
	 */
	private static String currentName;
	/**
	 * Value that the generated hasIdPlaceholder method returns. dump sets it to true, and the id
	 * getter generation sets it to false when no id can be read.
	 */
	private static boolean hasIdPlaceholder;
	
	
	static {
		// A missing ClassLoader class or defineClass method is turned into the matching Error, so
		// the failure surfaces while this class initializes rather than at each definition.
		AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
		        try {
		            Class loader = Class.forName("java.lang.ClassLoader");
		            DEFINE_CLASS = loader.getDeclaredMethod(
		            		"defineClass", new Class[]{ 
		            			(stringClass == null ? (stringClass= PojoHelperGen.loadClass("java.lang.String")) : stringClass),  
		            			(byteArrayClass == null ? (byteArrayClass= PojoHelperGen.loadClass("[B")) : byteArrayClass), 
		            			int.class, int.class, 
		            			(protectionDomainClass == null ? (protectionDomainClass= PojoHelperGen.loadClass("java.security.ProtectionDomain")) : protectionDomainClass)}
		            		);
		            DEFINE_CLASS.setAccessible(true);
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				} catch (NoSuchMethodException e) {
					throw new NoSuchMethodError(e.getMessage());
				}
				return null;
			}
		});
	}

	/**
	 * Defines the whole byte array as className in loader, with the shared protection domain. The
	 * class is only defined here; its static initializer runs when getHelperClass first constructs
	 * it.
	 */
	protected static Class defineClass(String className, byte[] classBia,
			ClassLoader loader) throws Exception
	{
		Object[] objArr = new Object[]{className, classBia, new Integer(0), new Integer(classBia.length), PROTECTION_DOMAIN};
		return (Class) DEFINE_CLASS.invoke(loader, objArr);
	}

	/**
	 * Returns the object held in the helper's public static instance field, creating the helper
	 * class first when the loader does not yet have it. Generation runs under the monitor of the
	 * PojoHelperGen class object because dump works on static fields. An Error raised while
	 * reading the field is reported on standard output with the POJO name and then rethrown.
	 */
	public static JalapenoHelperInterface getHelper(
		CacheClass cc, ClassLoader loader) throws Exception {
		
		Class clazz= pojoHelperGenClass;
		if (clazz == null) {
			clazz= PojoHelperGen.loadClass("com.selberix.codegenerator.helpers.PojoHelperGen");
			pojoHelperGenClass = clazz;
		}
		
		Class helperClass;
		synchronized (clazz) {
			helperClass = getHelperClass(cc, loader);
		}
			
		try {
			Field f = helperClass.getField("instance");
			return (JalapenoHelperInterface)f.get(null);
		} catch (Error e) {
			System.out.println("Error creating helper class for " + cc.getJavaPojoName());
			throw e;
		}
	}

	/**
	 * Looks the helper up by name through loader first, so a helper already defined there is
	 * reused; only a ClassNotFoundException leads to generating, defining and constructing a new
	 * one. The name is the POJO name plus a fixed suffix, so a.b.Person becomes
	 * a.b.Person$$$$Helper$$GeneratedByJalapeno in the same package.
	 */
	public static Class getHelperClass(
		CacheClass cc, ClassLoader loader) throws Exception {
		
		String helperName = cc.getJavaPojoName() + "$$$$Helper" + "$$GeneratedByJalapeno";

		Class helperClass;
		Object helperObject;

		try {
			helperClass = Class.forName(helperName, true, loader);
		} catch (ClassNotFoundException e) {
			long start = System.currentTimeMillis();
			byte[] helperCode = dump(cc, loader, helperName);
			long dumpStop = System.currentTimeMillis();
			helperClass = defineClass(helperName, helperCode, loader);
			Class classClass = cacheClassClass == null ? cacheClassClass = PojoHelperGen.loadClass("com.selberix.objects.reflect.CacheClass") : cacheClassClass;
			Constructor constructor = helperClass.getConstructor
				(new Class[]{classClass});
			// Constructing the object runs the helper's static initializer, which resolves the
			// reflective _access fields and PK_INFO. The object is then stored into instance,
			// where getHelper reads it.
			helperObject = constructor.newInstance(new Object[] {cc});
			Field f = helperClass.getField("instance"); 
			f.set(null, helperObject);
			long stop = System.currentTimeMillis();
			// The log splits the time into bytecode generation and definition plus construction;
			// with start at 0, dumpStop at 12 and stop at 20 it prints created in 20ms (12 + 8).
			if (Logger.debugOn()) {
				Logger.out.println("Helper class: " + helperName + " created in " +
						   (stop - start) + "ms (" + (dumpStop - start) + " + " + (stop - dumpStop) + ")");
			}
		}
		return helperClass;
	}

	/**
	 * Produces the class file bytes of the helper. The shared static state is reset first, and
	 * each generator then appends one method. generateStaticInitializer must stay last because it
	 * declares and initializes the _access fields that the earlier generators registered in
	 * fieldData.
	 */
	protected static byte[] dump(CacheClass cc, ClassLoader loader, 
								 String helperName) throws Exception {
		
		fieldData.clear();
		// Converts the dotted helper name to internal form, so a.b.C becomes a/b/C.
		currentName = helperName.replaceAll("\\.", "/");
		hasIdPlaceholder = true;

		// With COMPUTE_MAXS and COMPUTE_FRAMES, ASM computes stack sizes, local counts and stack
		// map frames itself, so the visitMaxs arguments passed by the generators are ignored.
		ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS+ClassWriter.COMPUTE_FRAMES);
		// The POJO class is loaded and initialized through the same loader the helper will be
		// defined in, so the types the generators inspect by reflection are the ones the helper
		// links against.
		Class c = Class.forName(cc.getJavaPojoName(), true, loader);
		// The helper extends JalapenoBasicHelper and implements JalapenoHelperInterface, the type
		// getHelper casts instance to.
		cw.visit(V1_5, ACC_PUBLIC + ACC_SUPER, currentName, null, "com/privitec/runtime/JalapenoBasicHelper", 
	    		new String[] {"com/privitec/runtime/JalapenoHelperInterface"}); 
		
		generateConstructor(cw);
		generatePOJOGetter(cw, cc, c);
		generatePOJOSetter(cw, cc, c);
		generateStuff(cw, cc, c);
		generateGetJavaType(cw, cc, c);
		// generatePOJOIdGetter may clear hasIdPlaceholder, so it has to run before
		// generateHasIdPlaceholder, which bakes the flag in as a constant.
		generatePOJOIdGetter(cw, cc, c);
		generatePOJOIdSetter(cw, cc, c);
		generateEligibleForQuickSave(cw, cc, c);
		generateHasIdPlaceholder(cw);
		generateNewInstance(cw, c);
		generateVersionPropGetter(cw, cc, c);
		generateVersionPropSetter(cw, cc, c);
		generateGetPrimaryKey(cw, cc, c);
		generateStaticInitializer(cw, cc.getBestCandidateKey());
		
		cw.visitEnd();

		return cw.toByteArray();
	}


	/**
	 * Declares the helper's static fields and emits <clinit>. Each FieldData entry becomes a
	 * private static Field named after the field with _access appended, filled through
	 * getFieldNoException and made accessible. PK_INFO receives a CandidateKeyInfoData built from
	 * constants copied out of ck at generation time. It stays null when ck is null or has length
	 * zero.
	 */
	private static void generateStaticInitializer(ClassWriter cw, 
								CandidateKeyInfo ck) throws CacheException {
		
		String typeDesc = "L" + currentName + ";";
		FieldVisitor fv = cw.visitField(ACC_PUBLIC + ACC_STATIC, "instance", typeDesc, null, null);
		fv.visitEnd();

		fv = cw.visitField(ACC_PRIVATE + ACC_STATIC, "PK_INFO", "Lcom/selberix/objects/reflect/CandidateKeyInfo;", null, null);
		fv.visitEnd();
		
		Iterator iter = fieldData.iterator();
		while (iter.hasNext()) {
			FieldData field = (FieldData)iter.next();
			fv = cw.visitField(ACC_PRIVATE + ACC_STATIC, field.name + "_access", "Ljava/lang/reflect/Field;", null, null);
			fv.visitEnd();
		}

		MethodVisitor mv = cw.visitMethod(ACC_STATIC, "<clinit>", "()V", null, null);
		mv.visitCode();

		iter = fieldData.iterator();
		while (iter.hasNext()) {
			FieldData field = (FieldData)iter.next();
			// Pushes the class literal from the descriptor kept in FieldData, then the field name,
			// as arguments to getFieldNoException. A missing field raises NoSuchFieldError during
			// helper initialization.
			mv.visitLdcInsn(Type.getType(field.className));
			mv.visitLdcInsn(field.name);
			mv.visitMethodInsn(INVOKESTATIC, "com/selberix/codegenerator/helpers/PojoHelperGen", "getFieldNoException", "(Ljava/lang/Class;Ljava/lang/String;)Ljava/lang/reflect/Field;");
			// Slot 0 serves as scratch because a static initializer has no this.
			mv.visitVarInsn(ASTORE, 0);
			mv.visitVarInsn(ALOAD, 0);
			mv.visitInsn(ICONST_1);
			mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/reflect/Field", "setAccessible", "(Z)V");
			mv.visitVarInsn(ALOAD, 0);
			mv.visitFieldInsn(PUTSTATIC, currentName, field.name + "_access", "Ljava/lang/reflect/Field;");
		}

		// The three key flags go to int locals 0 to 2, the seven strings to locals 3 to 9 and the
		// length to local 10. They are then pushed back in that order to match the
		// CandidateKeyInfoData constructor descriptor.
		if (ck != null && ck.getLength() > 0) {

			if (ck.isIdKey()) {
				mv.visitInsn(ICONST_1);
			} else {
				mv.visitInsn(ICONST_0);
			}
			mv.visitVarInsn(ISTORE, 0);
			if (ck.isPrimaryKey()) {
				mv.visitInsn(ICONST_1);
			} else {
				mv.visitInsn(ICONST_0);
			}
			mv.visitVarInsn(ISTORE, 1);
			if (ck.isUnique()) {
				mv.visitInsn(ICONST_1);
			} else {
				mv.visitInsn(ICONST_0);
			}
			mv.visitVarInsn(ISTORE, 2);
			mv.visitLdcInsn(ck.getObjectName());
			mv.visitVarInsn(ASTORE, 3);
			mv.visitLdcInsn(ck.getProperties());
			mv.visitVarInsn(ASTORE, 4);
			mv.visitLdcInsn(ck.getSQLName());
			mv.visitVarInsn(ASTORE, 5);
			mv.visitLdcInsn(ck.getType());
			mv.visitVarInsn(ASTORE, 6);
			mv.visitLdcInsn(ck.getOpenMethodName());
			mv.visitVarInsn(ASTORE, 7);
			mv.visitLdcInsn(ck.getTableName());
			mv.visitVarInsn(ASTORE, 8);
			mv.visitLdcInsn(ck.getColumnNames());
			mv.visitVarInsn(ASTORE, 9);
			// SIPUSH takes a signed 16-bit operand, so the key length must fit in -32768..32767.
			mv.visitIntInsn(SIPUSH, ck.getLength());
			mv.visitVarInsn(ISTORE, 10);

			mv.visitTypeInsn(NEW, "com/selberix/objects/reflect/CandidateKeyInfoData");
			mv.visitInsn(DUP);
			mv.visitVarInsn(ILOAD, 0);
			mv.visitVarInsn(ILOAD, 1);
			mv.visitVarInsn(ILOAD, 2);
			mv.visitVarInsn(ALOAD, 3);
			mv.visitVarInsn(ALOAD, 4);
			mv.visitVarInsn(ALOAD, 5);
			mv.visitVarInsn(ALOAD, 6);
			mv.visitVarInsn(ALOAD, 7);
			mv.visitVarInsn(ALOAD, 8);
			mv.visitVarInsn(ALOAD, 9);
			mv.visitVarInsn(ILOAD, 10);
			mv.visitMethodInsn(INVOKESPECIAL, "com/selberix/objects/reflect/CandidateKeyInfoData", "<init>", "(ZZZLjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V");

			mv.visitFieldInsn(PUTSTATIC, currentName, "PK_INFO", "Lcom/selberix/objects/reflect/CandidateKeyInfo;");
			mv.visitMaxs(13, 11);
			
		} else {
			mv.visitMaxs(2, 1);
		}
		mv.visitInsn(RETURN);
		mv.visitEnd();
	}


	/**
	 * Emits a public constructor that takes the CacheClass and passes it to the
	 * JalapenoBasicHelper constructor; getHelperClass looks up exactly this signature.
	 */
	private static void generateConstructor(ClassWriter cw) 
	{
		MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "<init>", "(Lcom/selberix/objects/reflect/CacheClass;)V", null, null);
		mv.visitCode();
		mv.visitVarInsn(ALOAD, 0);
		mv.visitVarInsn(ALOAD, 1);
		mv.visitMethodInsn(INVOKESPECIAL, "com/privitec/runtime/JalapenoBasicHelper", "<init>", "(Lcom/selberix/objects/reflect/CacheClass;)V");
		mv.visitInsn(RETURN);
		mv.visitMaxs(0, 0);
		mv.visitEnd();
	}

	/**
	 * Emits newInstance, which creates the POJO with NEW and its no-argument constructor directly
	 * rather than through reflection. The POJO class must declare such a constructor, reachable
	 * from the helper's package.
	 */
	private static void generateNewInstance(ClassWriter cw, Class c) throws Exception {
		String cInternalName = Type.getInternalName(c);
		MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "newInstance", "()Ljava/lang/Object;", null, 
								new String[] { "java/lang/IllegalAccessException", "java/lang/InstantiationException"});
		mv.visitCode();
		mv.visitTypeInsn(NEW, cInternalName);
		mv.visitInsn(DUP);
		mv.visitMethodInsn(INVOKESPECIAL, cInternalName, "<init>", "()V");
		mv.visitInsn(ARETURN);
		mv.visitMaxs(2, 1);
		mv.visitEnd();
	}


	/**
	 * Emits stuff(dataholder, pojo, objectManager), which copies the POJO's column values into the
	 * dataholder through static SysListProxy setters. For classes that are not TableBasedClass,
	 * are not persistent, or have stream or non-literal serial fields, the emitted method just
	 * returns. Otherwise each settable field with an SQL column pushes the dataholder and a value,
	 * then calls the setter chosen by the value's static type.
	 */
	private static void generateStuff(ClassWriter cw, CacheClass cc, Class c) throws Exception
	{
		String cInternalName = Type.getInternalName(c);
		// Locals of the emitted method: 1 holds the dataholder, 2 the POJO and 3 the object
		// manager, while 4 is scratch.
		final int DATAHOLDER = 1, POJO = 2;
		MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "stuff", "(Ljava/lang/Object;Ljava/lang/Object;Lcom/privitec/ObjectManager;)V",
				null, null);
		mv.visitCode();
		if (!(cc instanceof TableBasedClass) || (!cc.isPersistent() || hasIneligibleFields(cc))) {
			mv.visitInsn(RETURN);
			mv.visitMaxs(0, 0);
			mv.visitEnd();
			return;
		}
		
		TableBasedClass tbc = (TableBasedClass)cc;
		CacheField[]	fields = tbc.getAllSettableFieldsArray();
		String 			methodName, fieldName;
		int 			insertCol = 0, i;
		CacheField 		f;
		SQLColumn		col;
		Class			fClass;
		
		
		//setting insert column
		mv.visitVarInsn(ALOAD, DATAHOLDER);
		// The insert column is the last column index, one less than the column count; with 7
		// columns it is 6.
		insertCol = tbc.getNumberOfColumnsForSet() - 1; 
		mv.visitLdcInsn(new Integer(insertCol));
		mv.visitMethodInsn(INVOKESTATIC, "com/selberix/jdbc/SysListProxy", "setInteger", "(Ljava/lang/Object;I)V");
		
		// The loop starts at 1, so the entry at index 0 of the settable-field array is never
		// written here.
		for (i = 1; i < fields.length; i++)
		{
			Label labElse = null;
			f = fields[i];
			col = f.getSQLColumn();
			// Fields without an SQL column get no code.
			if (col == null) continue;
			mv.visitVarInsn(ALOAD, DATAHOLDER);
			fieldName = f.getJavaName();
			// fClass starts as Object and is narrowed only where the static type of the pushed
			// value is known; Object selects setObject.
			fClass = objectClass == null ? objectClass = PojoHelperGen.loadClass("java.lang.Object") : objectClass;

			// Embedded-object columns, streams and column-only fields are written as null.
			if (col.isForEmbeddedObject()) { //embedded object
				mv.visitInsn(ACONST_NULL);
			} else if (col.isFromEmbeddedObject()) {
				// labElse is the target taken when an intermediate embedded object is null. At
				// that point only the dataholder is on the stack, and setNull is called with it.
				labElse = new Label();
				mv.visitVarInsn(ALOAD, POJO);
				mv.visitTypeInsn(CHECKCAST, cInternalName);
				fClass = generateGetFromEmbedded(mv, f, c, labElse);				
			} else if (f.isStream()) {
				mv.visitInsn(ACONST_NULL);
			} else if (f instanceof ColumnOnlyField) {
				mv.visitInsn(ACONST_NULL);
			} else {
				mv.visitVarInsn(ALOAD, POJO);
				mv.visitTypeInsn(CHECKCAST, cInternalName);
				Method get = getGetter(c, fieldName, false);
				if (get != null) {
					methodName = get.getName();
					String methodDesc = Type.getMethodDescriptor(get);
					fClass = get.getReturnType();
					mv.visitMethodInsn(INVOKEVIRTUAL, cInternalName, methodName, methodDesc);
				} else {
					// Without a getter the field is read directly. A public field read with
					// GETFIELD keeps its declared type. A non-public one is read through its
					// _access Field on the POJO in slot 2 and yields Object, so primitives arrive
					// boxed and go to setObject.
					Field field = getField(c, fieldName);
					if (!Modifier.isPublic(field.getModifiers())) {
						String fName = field.getName();
						// POP drops the cast POJO pushed above, because Field.get takes the target
						// as an argument instead.
						mv.visitInsn(POP);
						mv.visitFieldInsn(GETSTATIC, currentName, fName + "_access", "Ljava/lang/reflect/Field;");
						mv.visitVarInsn(ALOAD, POJO);
						mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/reflect/Field", "get", "(Ljava/lang/Object;)Ljava/lang/Object;");
						fClass = objectClass == null ? objectClass = PojoHelperGen.loadClass("java.lang.Object") : objectClass;
					} else {
						fClass = field.getType();
						String typeDesc = Type.getType(fClass).toString();
						mv.visitFieldInsn(GETFIELD, cInternalName, field.getName(), typeDesc);
					}
				}
			}
			// Collections are wrapped with Dataholder.create and stuffed with the outer dataholder
			// instead of being passed to a SysListProxy setter.
			if (f.isCollection()) {
				mv.visitMethodInsn(INVOKESTATIC, "com/selberix/cache/Dataholder", "create", 
						"(Ljava/lang/Object;)Lcom/selberix/cache/Dataholder;");
				mv.visitVarInsn(ALOAD, DATAHOLDER);
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/selberix/cache/Dataholder", "stuff", 
						"(Ljava/lang/Object;)V");
			} else {
				// A persistent reference is replaced by its id, after which fClass is Object.
				if (f.isPersistent()) fClass = generateGetPersistentId(mv);

				// Among reference types only String and Integer have dedicated setters; other
				// wrappers fall to setObject. Primitive int and char share setInteger, since a
				// char is an int on the operand stack. A byte is first boxed into a Byte, using
				// slot 4 as scratch.
				if (fClass.equals(stringClass == null ? stringClass= PojoHelperGen.loadClass("java.lang.String") : stringClass))
				{
					mv.visitMethodInsn(INVOKESTATIC, "com/selberix/jdbc/SysListProxy", "setString", "(Ljava/lang/Object;Ljava/lang/String;)V");
				} else if (fClass.equals(integerClass == null ? integerClass= PojoHelperGen.loadClass("java.lang.Integer") : integerClass)) {
					mv.visitMethodInsn(INVOKESTATIC, "com/selberix/jdbc/SysListProxy", "setIntegerWrapper", "(Ljava/lang/Object;Ljava/lang/Integer;)V");
				} else if (fClass.equals(double.class)) {
					mv.visitMethodInsn(INVOKESTATIC, "com/selberix/jdbc/SysListProxy", "setDouble", "(Ljava/lang/Object;D)V");
				} else if (fClass.equals(float.class)) {
					mv.visitMethodInsn(INVOKESTATIC, "com/selberix/jdbc/SysListProxy", "setFloat", "(Ljava/lang/Object;F)V");
				} else if (fClass.equals(long.class)) {
					mv.visitMethodInsn(INVOKESTATIC, "com/selberix/jdbc/SysListProxy", "setLong", "(Ljava/lang/Object;J)V");
				} else if (fClass.equals(short.class)) {
					mv.visitMethodInsn(INVOKESTATIC, "com/selberix/jdbc/SysListProxy", "setShort", "(Ljava/lang/Object;S)V");
				} else if (fClass.equals(boolean.class)) {
					mv.visitMethodInsn(INVOKESTATIC, "com/selberix/jdbc/SysListProxy", "setBoolean", "(Ljava/lang/Object;Z)V");
				} else if (fClass.equals(int.class) || fClass.equals(char.class)) {
					mv.visitMethodInsn(INVOKESTATIC, "com/selberix/jdbc/SysListProxy", "setInteger", "(Ljava/lang/Object;I)V");
				} else {
					if (fClass.equals(byte.class)) generateConvertToObject(mv, fClass, 4/*temp*/);
					mv.visitMethodInsn(INVOKESTATIC, "com/selberix/jdbc/SysListProxy", "setObject",
							"(Ljava/lang/Object;Ljava/lang/Object;)V");
				}
				// When an embedded chain was read, the normal path jumps over the setNull branch
				// that labElse leads to.
				if (labElse != null) {
					Label labEnd = new Label();
					mv.visitJumpInsn(GOTO, labEnd);
					mv.visitLabel(labElse);
					mv.visitMethodInsn(INVOKESTATIC, "com/selberix/jdbc/SysListProxy", "setNull", "(Ljava/lang/Object;)V");
					mv.visitLabel(labEnd);
				}
			}
		}
		
		mv.visitInsn(RETURN);
		mv.visitMaxs(0, 0);
		mv.visitEnd();
	}


	/**
	 * Emits the reads that walk from the POJO on the stack down a chain of embedded objects to the
	 * column's own property, and returns the static type of the value left. Names are collected
	 * from the innermost column outward and then read in reverse. For a property city inside an
	 * embedded address, al is [city, address]: address is read first, stored to slot 4 and
	 * null-tested with a jump to labElse, then city is read from it. The last value is not
	 * null-tested.
	 */
	private static Class generateGetFromEmbedded(
		MethodVisitor mv, CacheField f, Class c, Label labElse) throws Exception 
	{
		SQLColumn col = f.getSQLColumn();
		ArrayList al = new ArrayList();
		
		while (col.isFromEmbeddedObject()) {
			String fName = col.getField().getJavaName();
			col = col.getContainingColumn();
			al.add(fName);
		}
		String fName = col.getField().getJavaName();
		al.add(fName);
		
		int len = al.size();
		Class fClass = c;
		for (int i = len; i > 0; i--) {
			fName = (String)al.get(i-1);
			Method m = getGetter(fClass, fName, false);
			String cName = Type.getInternalName(fClass);
			
			if (m != null) {
				String methodName = m.getName();
				String methodDesc = Type.getMethodDescriptor(m);
				// Interface types need INVOKEINTERFACE; other classes in the chain are called with
				// INVOKEVIRTUAL.
				if (fClass.isInterface()) 
				{
					mv.visitMethodInsn(INVOKEINTERFACE, cName, methodName, methodDesc);
				} else {
					mv.visitMethodInsn(INVOKEVIRTUAL, cName, methodName, methodDesc);
				}
				fClass = m.getReturnType();
			} else {
				Field field = getField(fClass, fName);
				fClass = field.getType();
				// A non-public field is registered in fieldData and read with its _access Field,
				// and SWAP brings the owning object above the Field so it becomes the argument of
				// Field.get. A reference result is cast back to its declared type, while a
				// primitive stays boxed and its type is reported as Object.
				if (!Modifier.isPublic(field.getModifiers())) {
					fieldData.add(new FieldData(cName, field.getName()));
					mv.visitFieldInsn(GETSTATIC, currentName, field.getName() + "_access", "Ljava/lang/reflect/Field;");
					mv.visitInsn(SWAP);
					mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/reflect/Field", "get", "(Ljava/lang/Object;)Ljava/lang/Object;");
					if (fClass.isPrimitive()) {
						fClass = objectClass == null ? objectClass = PojoHelperGen.loadClass("java.lang.Object") : objectClass;
					} else {
						mv.visitTypeInsn(CHECKCAST, Type.getInternalName(fClass));
					}
				} else {
					String typeDesc = Type.getType(fClass).toString();
					mv.visitFieldInsn(GETFIELD, cName, field.getName(), typeDesc);
				}
			}
			if (i > 1) {
				mv.visitVarInsn(ASTORE, 4/*temp*/);
				mv.visitVarInsn(ALOAD, 4/*temp*/);
				mv.visitJumpInsn(IFNULL, labElse);
				mv.visitVarInsn(ALOAD, 4/*temp*/);
			}
		}
		
		return fClass;
	}


	/**
	 * Expects the referenced object on the stack and slot 3 to hold the object manager. A null
	 * object stays null, and so does a null id. An id that is an instance of
	 * com.selberix.objects.Id becomes its toString(); any other id is passed unchanged.
	 */
	private static Class generateGetPersistentId(MethodVisitor mv) throws Exception {
		final int OBJMGR = 3;

		// Slot 4 keeps the value so it can be both null-tested and passed on; every path reaching
		// labExit leaves exactly one reference on the stack.
		mv.visitVarInsn(ASTORE, 4 /*TEMP*/);
		mv.visitVarInsn(ALOAD, 4 /*TEMP*/);
		Label labStore = new Label();
		mv.visitJumpInsn(IFNULL, labStore);
			mv.visitVarInsn(ALOAD, OBJMGR);
			mv.visitVarInsn(ALOAD, 4 /*TEMP*/);
			mv.visitMethodInsn(INVOKEINTERFACE, "com/privitec/ObjectManager", "getId", "(Ljava/lang/Object;)Ljava/io/Serializable;");
			Label labExit = new Label();
		mv.visitVarInsn(ASTORE, 4 /*TEMP*/);
		mv.visitVarInsn(ALOAD, 4 /*TEMP*/);
		mv.visitJumpInsn(IFNULL, labStore);
		mv.visitVarInsn(ALOAD, 4 /*TEMP*/);
		mv.visitTypeInsn(INSTANCEOF, "com/selberix/objects/Id");
		mv.visitJumpInsn(IFEQ, labStore);
		mv.visitVarInsn(ALOAD, 4 /*TEMP*/);
		mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "toString", "()Ljava/lang/String;");
		mv.visitJumpInsn(GOTO, labExit);
		mv.visitLabel(labStore);
			mv.visitVarInsn(ALOAD, 4 /*TEMP*/);
		mv.visitLabel(labExit);
		// The reported type is always Object, so generateStuff routes the result to setObject.
		return objectClass == null? objectClass= PojoHelperGen.loadClass("java.lang.Object") : objectClass;
	}


	/**
	 * Emits get(pojo, index). A lookupswitch on the field index jumps to a case that reads the
	 * property from the cast POJO and returns it as an Object, boxed when primitive. An index with
	 * no case throws IllegalArgumentException whose message is the index. Generation fails with
	 * CacheException when a property required in projection has neither getter nor field; any
	 * other such property returns null.
	 */
	private static void generatePOJOGetter(ClassWriter cw, CacheClass tableBasedClass, Class pojoClass) throws Exception {

		final int ID = 2;
		String cInternalName = Type.getInternalName(pojoClass);
		
		MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "get", "(Ljava/lang/Object;I)Ljava/lang/Object;", null, null);
		mv.visitCode();
		mv.visitVarInsn(ILOAD, ID);
		
		// lookupswitch keys must be distinct and ascending, which getSortedFieldArray provides.
		CacheField[] fields = getSortedFieldArray(tableBasedClass);
		int len = fields.length;
		Label[] labels = new Label[len];
		Label dLabel = new Label();
		int[] ii = new int[len];
		for (int i = 0; i < ii.length; i++) {
			labels[i] = new Label();
			ii[i] = fields[i].getII();
		}
		mv.visitLookupSwitchInsn(dLabel, ii, labels);

		for (int i = 0; i < len; i++)
		{
			mv.visitLabel(labels[i]);
			mv.visitVarInsn(ALOAD, 1);
			mv.visitTypeInsn(CHECKCAST, cInternalName);
			CacheField field = fields[i];
			CacheClass fieldCacheClass = field.getType().getSuperclass();
			String ancestor = fieldCacheClass == null ? null : fieldCacheClass.getName();
			// An enum value is returned as its ordinal in an Integer when the field type's parent
			// class name starts with % and ends with Integer, for example %Integer, and as its
			// name otherwise. The conversion reuses slot 2 once the index is no longer needed.
			boolean dataClassPrimitive = ancestor != null && ancestor.startsWith("%") && ancestor.endsWith("Integer");
			String fName = field.getJavaName();
			Method get = getGetter(pojoClass, fName, field.isStream());
			if (get != null) {
				generateReturnCallGetter(mv, cInternalName, get, dataClassPrimitive);
			} else {
				Field f = null;
				try {
					f = getField(pojoClass, fName);
					generateReturnGetFieldValue(mv, cInternalName, f, dataClassPrimitive);
				} catch (NoSuchFieldException e) {
					if (field.isRequiredInProjection()) {
						throwNoFieldException(fName, cInternalName);
					} else {
						generateReturnNull(mv);
					}
				} 
			}
		}
		
		mv.visitLabel(dLabel);
		mv.visitTypeInsn(NEW, "java/lang/IllegalArgumentException");
		mv.visitInsn(DUP);
		mv.visitVarInsn(ILOAD, ID);
		mv.visitMethodInsn(INVOKESTATIC, "java/lang/String", "valueOf", "(I)Ljava/lang/String;");
		mv.visitMethodInsn(INVOKESPECIAL, "java/lang/IllegalArgumentException", "<init>", "(Ljava/lang/String;)V");
		mv.visitInsn(ATHROW);
		mv.visitMaxs(0, 0);
		mv.visitEnd();
	}


	/**
	 * Emits set(pojo, index, value), which dispatches on the field index like get. Each case
	 * converts the value in slot 3 to the property type, stores it through the setter or the
	 * field, and returns. Unknown indexes throw IllegalArgumentException without a message. Stream
	 * properties are first passed through StreamAccessHelper.copyStream.
	 */
	private static void generatePOJOSetter(ClassWriter cw, CacheClass c, Class pojoClass) throws Exception {
		// Slot 3 is both the incoming value and the conversion scratch: conversions write their
		// result back into it before it is stored.
		final int POJO 		= 1, ID	= 2, TEMP = 3;
		
		String cInternalName = Type.getInternalName(pojoClass);
		
		MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "set", "(Ljava/lang/Object;ILjava/lang/Object;)V",
				null, new String[] {"java/lang/Exception"});
		mv.visitCode();
		mv.visitVarInsn(ILOAD, ID);
		
		CacheField[] fields = getSortedFieldArray(c);
		int len = fields.length;
		Label[] labels = new Label[len];
		Label dLabel = new Label();
		int[] ii = new int[len];
		for (int i = 0; i < ii.length; i++) {
			labels[i] = new Label();
			ii[i] = fields[i].getII();
		}
		mv.visitLookupSwitchInsn(dLabel, ii, labels);

		for (int i = 0; i < len; i++) {
			mv.visitLabel(labels[i]);
			mv.visitVarInsn(ALOAD, POJO);
			mv.visitTypeInsn(CHECKCAST, cInternalName);
			
			CacheField field = fields[i];
			String fName = field.getJavaName();
			if (field.isStream()) {
				// A getter for the property name plus Out supplies an existing stream target.
				// copyStream copies the value into it, and the case returns without calling a
				// setter.
				Method get = getGetter(pojoClass, fName + "Out");
				if (get instanceof Method && get.getName().startsWith("get")) {
					generateSetStream(mv, get, cInternalName);
					mv.visitInsn(RETURN);
					continue;
				}
				// Otherwise the value is converted by copyStream toward the declared Java type, or
				// with a null type for com.selberix.classes types. The result then replaces the
				// value in slot 3.
				generateSetStream(mv, field.getJavaTypeName(), pojoClass, fName);
				mv.visitVarInsn(ASTORE, TEMP);
			}
	
			Class paramClass = null;
			try {
				// A property with neither accessor nor field makes generation fail if it is
				// required in projection; otherwise its case returns without doing anything.
				paramClass = getJavaType(pojoClass, fName, false);
			} catch (NoSuchFieldException e) {
				if (field.isRequiredInProjection()) {
					throwNoFieldException(fName, cInternalName);
				} else {
					mv.visitInsn(RETURN);
				}
				continue;
			}

			// For an abstract Collection or Map parameter this yields the concrete class named by
			// the property's Java type, which the conversion passes to tryConvertValue. In all
			// other cases it is null, which also makes a null value skip reference conversion.
			paramClass = abstractCollectionType(paramClass, field.getJavaTypeName());
			Method set = getSetter(pojoClass, fName);
			if (set != null) {
				generateCallSetter(mv, cInternalName, set, TEMP, paramClass);
			} else {
				Field f = getField(pojoClass, fName);
				if (f != null) {
					generateSetFieldValue(mv, cInternalName, f, TEMP, paramClass);
				}
			}
			mv.visitInsn(RETURN);
		}
		
		mv.visitLabel(dLabel);
		mv.visitTypeInsn(NEW, "java/lang/IllegalArgumentException");
		mv.visitInsn(DUP);
		mv.visitMethodInsn(INVOKESPECIAL, "java/lang/IllegalArgumentException", "<init>", "()V");
		mv.visitInsn(ATHROW);
		mv.visitMaxs(0, 0);
		mv.visitEnd();
	}


	/**
	 * Calls the stream getter on the cast POJO already on the stack, keeps the returned target in
	 * slot 4, and leaves copyStream(value, target) on the stack.
	 */
	private static void generateSetStream(MethodVisitor mv, Method m, String cInternalName) throws Exception {

		final int VALUE = 3, TEMP = 4;
		generateCallGetter(mv, cInternalName, m, -1);
		mv.visitVarInsn(ASTORE, TEMP);
		mv.visitVarInsn(ALOAD, VALUE);
		mv.visitVarInsn(ALOAD, TEMP);
		mv.visitMethodInsn(INVOKESTATIC, "com/selberix/cache/StreamAccessHelper", "copyStream", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
	}

	/**
	 * The property type is looked up with isStream true, so a getter named after the property plus
	 * In decides it when present.
	 */
	private static void generateSetStream(MethodVisitor mv, String javaTypeName, Class pojoClass,
			String fName) throws Exception {
		
		final int VALUE = 3;
		mv.visitVarInsn(ALOAD, VALUE);
		if (javaTypeName != null && javaTypeName.startsWith("com.selberix.classes")) {
			mv.visitInsn(ACONST_NULL);
		} else {
			Class type = getJavaType(pojoClass, fName, true);
			mv.visitLdcInsn(Type.getType(type));
		}
		mv.visitMethodInsn(INVOKESTATIC, "com/selberix/cache/StreamAccessHelper", "copyStream", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
	}


	/**
	 * Emits getJavaType(index), which returns the Class of the property for each field index. The
	 * type is the getter's return type, trying the In getter first for streams, or else the
	 * field's type. Unknown indexes throw IllegalArgumentException.
	 */
	private static void generateGetJavaType(ClassWriter cw, CacheClass c, Class pojoClass) throws Exception {
		final int ID = 1;
		
		MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "getJavaType", "(I)Ljava/lang/Class;", null, new String[] {"com/selberix/objects/CacheException"});
		mv.visitCode();
		mv.visitVarInsn(ILOAD, ID);
		
		CacheField[] fields = getSortedFieldArray(c);
		int len = fields.length;
		Label[] labels = new Label[len];
		Label dLabel = new Label();
		int[] ii = new int[len];
		for (int i = 0; i < ii.length; i++) {
			labels[i] = new Label();
			ii[i] = fields[i].getII();
		}
		mv.visitLookupSwitchInsn(dLabel, ii, labels);

		for (int i = 0; i < len; i++) {
			mv.visitLabel(labels[i]);
			CacheField field = fields[i];
			Class fType = null;
			String fName = field.getJavaName();
			try {
				fType = getJavaType(pojoClass, fName, field.isStream());
			} catch (NoSuchFieldException e) {
				if (field.isRequiredInProjection()) {
					throwNoFieldException(fName, pojoClass.getName());
				} else {
					generateReturnNull(mv);
				}
				continue;
			}
			
			// Primitive types have no class constant for LDC, so they are loaded from the TYPE
			// field of their wrapper class, e.g. Integer.TYPE for int.
			if (fType.isPrimitive()) {
				if (int.class.equals(fType)) {
					mv.visitFieldInsn(GETSTATIC, Type.getType(integerClass == null ? integerClass= PojoHelperGen.loadClass("java.lang.Integer") : integerClass).getInternalName(), "TYPE", "Ljava/lang/Class;");
				}
				if (long.class.equals(fType)) {
					mv.visitFieldInsn(GETSTATIC, Type.getType(longClass == null ? longClass= PojoHelperGen.loadClass("java.lang.Long") : longClass).getInternalName(), "TYPE", "Ljava/lang/Class;");
				}
				if (short.class.equals(fType)) {
					mv.visitFieldInsn(GETSTATIC, Type.getType(shortClass == null ? shortClass= PojoHelperGen.loadClass("java.lang.Short") : shortClass).getInternalName(), "TYPE", "Ljava/lang/Class;");
				}
				if (char.class.equals(fType)) {
					mv.visitFieldInsn(GETSTATIC, Type.getType(characterClass == null ? characterClass= PojoHelperGen.loadClass("java.lang.Character") : characterClass).getInternalName(), "TYPE", "Ljava/lang/Class;");
				}
				if (byte.class.equals(fType)) {
					mv.visitFieldInsn(GETSTATIC, Type.getType(byteClass == null ? byteClass= PojoHelperGen.loadClass("java.lang.Byte") : byteClass).getInternalName(), "TYPE", "Ljava/lang/Class;");
				}
				if (boolean.class.equals(fType)) {
					mv.visitFieldInsn(GETSTATIC, Type.getType(booleanClass == null ? booleanClass= PojoHelperGen.loadClass("java.lang.Boolean") : booleanClass).getInternalName(), "TYPE", "Ljava/lang/Class;");
				}
				if (float.class.equals(fType)) {
					mv.visitFieldInsn(GETSTATIC, Type.getType(floatClass == null ? floatClass= PojoHelperGen.loadClass("java.lang.Float") : floatClass).getInternalName(), "TYPE", "Ljava/lang/Class;");
				}
				if (double.class.equals(fType)) {
					mv.visitFieldInsn(GETSTATIC, Type.getType(doubleClass == null ? doubleClass= PojoHelperGen.loadClass("java.lang.Double") : doubleClass).getInternalName(), "TYPE", "Ljava/lang/Class;");
				}
			} else {
				mv.visitLdcInsn(Type.getType(fType));
			}
			mv.visitInsn(ARETURN);
		}
		
		mv.visitLabel(dLabel);
		mv.visitTypeInsn(NEW, "java/lang/IllegalArgumentException");
		mv.visitInsn(DUP);
		mv.visitMethodInsn(INVOKESPECIAL, "java/lang/IllegalArgumentException", "<init>", "()V");
		mv.visitInsn(ATHROW);
		mv.visitMaxs(0, 0);
		mv.visitEnd();
	}
	
	/**
	 * Sorts the fields by index and drops repeats among the leading non-positive indexes, keeping
	 * the first of each run, so the lookupswitch keys stay distinct. The first loop stops at the
	 * first positive index, with i at its position and negCount holding the number of distinct
	 * non-positive values. For indexes [-2, -2, -1, 3, 4] it ends with i = 3 and negCount = 2, so
	 * newLength is 5 - (3 - 2) = 4 and the result is [-2, -1, 3, 4]. An empty array, or one whose
	 * first index is positive, is returned as sorted.
	 */
	private static CacheField[] getSortedFieldArray(CacheClass c) throws CacheException {
		CacheField[] fields = c.getFields();
		
		Arrays.sort(fields, FIELD_COMPARATOR);
		
		int negCount = 0;
		int prevIndex = 0;
		int i = 0;
		for (; i < fields.length; i++) {
			int index = fields[i].getII();
			if (i != 0 && index != prevIndex) {
				negCount++;
			}
			if (index > 0) {
				break; 
			} else {
				prevIndex = index;
			}
		}
		
		if (i == 0) return fields;
		// When every index is non-positive the loop never sees a change to a positive value, so
		// the last run is counted here.
		if (i == fields.length) negCount++;
		
		int newLength = fields.length - (i - negCount);
		CacheField[] newFields = new CacheField[newLength];
		if (newLength == 0) return newFields;
		
		i = 0;
		for (int j = 0; j < fields.length; j++) {
			int index = fields[j].getII();
			// prevIndex still holds the last non-positive index from the first loop; the j == 0
			// test keeps the first entry regardless.
			if (j != 0 && index == prevIndex) {
				continue;
			}
			prevIndex = index;
			newFields[i++] = fields[j];
		}

		return newFields;
	}

	private static final Comparator FIELD_COMPARATOR = new FieldComparator();
	
	/**
	 * Orders CacheFields by ascending index, using the difference of the two indexes.
	 */
	private static class FieldComparator implements Comparator {
		public int compare(Object f1, Object f2) {
			CacheField cf1 = (CacheField)f1;
			CacheField cf2 = (CacheField)f2;

			return cf1.getII() - cf2.getII();
		}
	}

	/**
	 * Returns the getter's return type, trying the In getter first for streams, or else the
	 * field's declared type. Throws NoSuchFieldException when neither exists.
	 */
	private static Class getJavaType(Class pojoClass, String fName, boolean isStream) throws NoSuchFieldException {
		Method get = getGetter(pojoClass, fName, isStream);
		Class type;
		if (get != null) {
			type = get.getReturnType();
		} else {
			Field field = getField(pojoClass, fName);
			type = field.getType();
		}
		return type;
	}
	
	/**
	 * Emits the getter call on the cast POJO, boxes a primitive result using slot 2, applies enum
	 * conversion and returns the value.
	 */
	private static void generateReturnCallGetter(MethodVisitor mv, 
				String cInternalName, Method get, boolean bool) {
		Class type = generateCallGetter(mv, cInternalName, get, 2);
		generateConvertEnum(mv, type, bool);
		mv.visitInsn(ARETURN);
	}

	/**
	 * Emits code that replaces an enum on the stack by its ordinal wrapped in an Integer when bool
	 * is true, or by its name otherwise; null and non-enum values pass unchanged. Nothing is
	 * emitted unless PojoOperations.isJDK5 is set and the declared type is assignable to
	 * java.lang.Enum, which is looked up by name. For a constant with ordinal 2 the result is
	 * Integer 2 or the constant's name.
	 */
	private static void generateConvertEnum(MethodVisitor mv, Class type, boolean bool) {
		if (!PojoOperations.isJDK5) return;
		
		try {
			Class cls = Class.forName("java.lang.Enum");
			if (!cls.isAssignableFrom(type)) return;
		} catch (ClassNotFoundException e) {
			return;
		}
		
		Label dontConvert = new Label();
		Label finish = new Label();
		
		// Slot 2 holds the value and then, on the ordinal path, the int, so the caller must not
		// need slot 2 afterwards.
		final int VALUE = 2;
		mv.visitVarInsn(ASTORE, VALUE);
		mv.visitVarInsn(ALOAD, VALUE);
		mv.visitJumpInsn(IFNULL, dontConvert);
		mv.visitVarInsn(ALOAD, VALUE);
		mv.visitTypeInsn(INSTANCEOF, "java/lang/Enum");
		mv.visitJumpInsn(IFEQ, dontConvert);
		mv.visitVarInsn(ALOAD, VALUE);
		mv.visitTypeInsn(CHECKCAST, "java/lang/Enum");
		if (bool) {
			mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Enum", "ordinal", "()I");
			mv.visitVarInsn(ISTORE, VALUE);
			mv.visitTypeInsn(NEW, "java/lang/Integer");
			mv.visitInsn(DUP);
			mv.visitVarInsn(ILOAD, VALUE);
			mv.visitMethodInsn(INVOKESPECIAL, "java/lang/Integer", "<init>", "(I)V");
		} else {
			mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Enum", "name", "()Ljava/lang/String;");
		}
		mv.visitJumpInsn(GOTO, finish);
		mv.visitLabel(dontConvert);
		mv.visitVarInsn(ALOAD, VALUE);
		mv.visitLabel(finish);
	}

	/**
	 * Calls m with INVOKEVIRTUAL on the object already on the stack and boxes a primitive result,
	 * using objConvInd as scratch. The declared return type is returned, so a boxed int still
	 * reports int.
	 */
	private static Class generateCallGetter(MethodVisitor mv, String cInternalName, Method m, int objConvInd) {
		String methodName = m.getName();
		String methodDesc = Type.getMethodDescriptor(m);
		mv.visitMethodInsn(INVOKEVIRTUAL, cInternalName, methodName, methodDesc);
		Class type = m.getReturnType();
		if (type.isPrimitive()) {
			generateConvertToObject(mv, type, objConvInd);
		}
		return type;
	}

	/**
	 * Emits a call of the one-argument setter m on the POJO already on the stack, with the value
	 * from slot objConvInd. A primitive parameter is unboxed from the slot. A reference value is
	 * first converted in place in the slot, then reloaded and cast to the parameter type.
	 */
	private static void generateCallSetter(MethodVisitor mv, String cInternalName, Method m, int objConvInd, Class expType) {
		String methodName = m.getName();
		String methodDesc = Type.getMethodDescriptor(m);
		Class type = m.getParameterTypes()[0];
		if (type.isPrimitive()) {
			generatePrimConversionCode(mv, type, objConvInd);
		} else {
			generateObjConversionCode(mv, type, Type.getInternalName(type), objConvInd, expType);
			mv.visitVarInsn(ALOAD, objConvInd);
			mv.visitTypeInsn(CHECKCAST, Type.getInternalName(type));
		}
		mv.visitMethodInsn(INVOKEVIRTUAL, cInternalName, methodName, methodDesc);
	}
	
	
	/**
	 * Reads the field from the cast POJO, boxes it using slot 2, converts enums and returns it.
	 */
	private static void generateReturnGetFieldValue(MethodVisitor mv, 
							String cInternalName, Field field, boolean bool) {
		Class type = generateGetFieldValue(mv, cInternalName, field, 2);
		generateConvertEnum(mv, type, bool);
		mv.visitInsn(ARETURN);
	}

	/**
	 * A public field is read with GETFIELD from the object on the stack and boxed if primitive. A
	 * non-public field is registered in fieldData and read through its _access Field on the object
	 * in slot 1, so the result is already boxed and the cast object stays on the stack beneath it.
	 * Callers that go on using the stack drop that object with SWAP and POP. The declared field
	 * type is returned in both cases.
	 */
	private static Class generateGetFieldValue(MethodVisitor mv, String cInternalName, Field field, int objConvInd) {
		Class fType = field.getType();
		if (!Modifier.isPublic(field.getModifiers())) {
			String fName = field.getName();
			fieldData.add(new FieldData(cInternalName, fName));
			mv.visitFieldInsn(GETSTATIC, currentName, fName + "_access", "Ljava/lang/reflect/Field;");
			mv.visitVarInsn(ALOAD, 1);
			mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/reflect/Field", "get", "(Ljava/lang/Object;)Ljava/lang/Object;");
		} else {
			String typeDesc = Type.getType(fType).toString();
			mv.visitFieldInsn(GETFIELD, cInternalName, field.getName(), typeDesc); /* target */
			if (fType.isPrimitive()) {
				generateConvertToObject(mv, fType, objConvInd);
			}
		}
		return fType;
	}

	/**
	 * Boxes the primitive on top of the stack into its wrapper. The value is stored to objConvInd
	 * so that NEW and DUP can be placed beneath it, then reloaded for the constructor. long and
	 * double use two slots, objConvInd and the one after it. A reference type emits nothing.
	 */
	private static void generateConvertToObject(MethodVisitor mv, Class type, int objConvInd)
	{
		if (int.class.equals(type)) {
			mv.visitVarInsn(ISTORE, objConvInd);
			mv.visitTypeInsn(NEW, "java/lang/Integer");
			mv.visitInsn(DUP);
			mv.visitVarInsn(ILOAD, objConvInd);
			mv.visitMethodInsn(INVOKESPECIAL, "java/lang/Integer", "<init>", "(I)V");
		}
		else if (long.class.equals(type)) {
			mv.visitVarInsn(LSTORE, objConvInd);
			mv.visitTypeInsn(NEW, "java/lang/Long");
			mv.visitInsn(DUP);
			mv.visitVarInsn(LLOAD, objConvInd);
			mv.visitMethodInsn(INVOKESPECIAL, "java/lang/Long", "<init>", "(J)V");
		}
		else if (short.class.equals(type)) {
			mv.visitVarInsn(ISTORE, objConvInd);
			mv.visitTypeInsn(NEW, "java/lang/Short");
			mv.visitInsn(DUP);
			mv.visitVarInsn(ILOAD, objConvInd);
			mv.visitMethodInsn(INVOKESPECIAL, "java/lang/Short", "<init>", "(S)V");
		}
		else if (char.class.equals(type)) {
			mv.visitVarInsn(ISTORE, objConvInd);
			mv.visitTypeInsn(NEW, "java/lang/Character");
			mv.visitInsn(DUP);
			mv.visitVarInsn(ILOAD, objConvInd);
			mv.visitMethodInsn(INVOKESPECIAL, "java/lang/Character", "<init>", "(C)V");
		}
		else if (byte.class.equals(type)) {
			mv.visitVarInsn(ISTORE, objConvInd);
			mv.visitTypeInsn(NEW, "java/lang/Byte");
			mv.visitInsn(DUP);
			mv.visitVarInsn(ILOAD, objConvInd);
			mv.visitMethodInsn(INVOKESPECIAL, "java/lang/Byte", "<init>", "(B)V");
		}
		else if (boolean.class.equals(type)) {
			mv.visitVarInsn(ISTORE, objConvInd);
			mv.visitTypeInsn(NEW, "java/lang/Boolean");
			mv.visitInsn(DUP);
			mv.visitVarInsn(ILOAD, objConvInd);
			mv.visitMethodInsn(INVOKESPECIAL, "java/lang/Boolean", "<init>", "(Z)V");
		}
		else if (float.class.equals(type)) {
			mv.visitVarInsn(FSTORE, objConvInd);
			mv.visitTypeInsn(NEW, "java/lang/Float");
			mv.visitInsn(DUP);
			mv.visitVarInsn(FLOAD, objConvInd);
			mv.visitMethodInsn(INVOKESPECIAL, "java/lang/Float", "<init>", "(F)V");
		}
		else if (double.class.equals(type)) {
			mv.visitVarInsn(DSTORE, objConvInd);
			mv.visitTypeInsn(NEW, "java/lang/Double");
			mv.visitInsn(DUP);
			mv.visitVarInsn(DLOAD, objConvInd);
			mv.visitMethodInsn(INVOKESPECIAL, "java/lang/Double", "<init>", "(D)V");
		}
	}
	
	/**
	 * Stores the value in slot objConvInd into the field of the POJO. A non-public field is
	 * written through its _access Field on the object in slot 1. A primitive value is unboxed and
	 * reboxed first, so an Integer meant for a long field becomes a Long before Field.set. A
	 * public field is assigned with PUTFIELD on the object on the stack, after the same
	 * conversions used for setters.
	 */
	private static void generateSetFieldValue(MethodVisitor mv, String cInternalName, Field field, int objConvInd, Class expType) {
		Class fType = field.getType();
		String fInternalName = Type.getInternalName(fType);
		String typeDesc = Type.getType(fType).toString();
		
		if (!Modifier.isPublic(field.getModifiers())) {
			if (fType.isPrimitive()) {
				generatePrimConversionCode(mv, fType, objConvInd);
				generateConvertToObject(mv, fType, objConvInd);
				mv.visitVarInsn(ASTORE, objConvInd);
			} else {
				generateObjConversionCode(mv, fType, fInternalName, objConvInd, expType);
			}
				
			String fName = field.getName();
			fieldData.add(new FieldData(cInternalName, fName));

			mv.visitFieldInsn(GETSTATIC, currentName, fName + "_access", "Ljava/lang/reflect/Field;");
			mv.visitVarInsn(ALOAD, 1);
			mv.visitVarInsn(ALOAD, objConvInd);
			mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/reflect/Field", "set", "(Ljava/lang/Object;Ljava/lang/Object;)V");
			return;
		}
		
		if (fType.isPrimitive()) {
			generatePrimConversionCode(mv, fType, objConvInd);
		} else {
			generateObjConversionCode(mv, fType, fInternalName, objConvInd, expType);
			mv.visitVarInsn(ALOAD, objConvInd);
			mv.visitTypeInsn(CHECKCAST, Type.getInternalName(fType));
		}
		
		mv.visitFieldInsn(PUTFIELD, cInternalName, field.getName(), typeDesc);
	}

	/**
	 * Converts the reference in slot objConvInd toward fType and writes the result back to the
	 * slot. With no expType a null value is left as is; with one, null goes on to the conversion.
	 * For a String target a non-String value becomes its toString(), so Integer 7 becomes the
	 * string 7. For other types a value that is not already an instance is passed to
	 * PojoOperations.tryConvertValue with the target class and expType, or null.
	 */
	private static void generateObjConversionCode(MethodVisitor mv, Class fType, 
									String fInternalName, int objConvInd, Class expType) {
		Label notNullObj = new Label();
		if (expType == null) {
			mv.visitVarInsn(ALOAD, objConvInd);
			mv.visitJumpInsn(IFNULL, notNullObj);
		}
		Class cls = stringClass == null ? stringClass= PojoHelperGen.loadClass("java.lang.String") : stringClass;
		if (cls.isAssignableFrom(fType)) {
			mv.visitVarInsn(ALOAD, objConvInd);
			mv.visitTypeInsn(INSTANCEOF, "java/lang/String");
			mv.visitJumpInsn(IFNE, notNullObj);
			mv.visitVarInsn(ALOAD, objConvInd);
			mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "toString", "()Ljava/lang/String;");
			mv.visitVarInsn(ASTORE, objConvInd);
		} else {
			mv.visitVarInsn(ALOAD, objConvInd);
			mv.visitTypeInsn(INSTANCEOF, fInternalName);
			mv.visitJumpInsn(IFNE, notNullObj);
			mv.visitLdcInsn(Type.getType(fType));
			mv.visitVarInsn(ALOAD, objConvInd);
			if (expType == null) {
				mv.visitInsn(ACONST_NULL);
			} else {
				mv.visitLdcInsn(Type.getType(expType));
			}
			mv.visitMethodInsn(INVOKESTATIC, "com/privitec/runtime/PojoOperations", "tryConvertValue",
					"(Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/Class;)Ljava/lang/Object;");
			mv.visitVarInsn(ASTORE, objConvInd);
		}
		mv.visitLabel(notNullObj);
	}
	
	/**
	 * Loads the value from slot objConvInd and unboxes it to the primitive type. Numeric targets
	 * accept any Number and narrow through its xxxValue method, so Long 5000000000 stored to an
	 * int gives 705032704. char accepts a Character or a Number, while boolean accepts only a
	 * Boolean. A null value raises NullPointerException at the unboxing call, and a value of
	 * another class raises ClassCastException.
	 */
	private static void generatePrimConversionCode(MethodVisitor mv, Class type, int objConvInd) {
		mv.visitVarInsn(ALOAD, objConvInd);
		if (int.class.equals(type)) {
			mv.visitTypeInsn(CHECKCAST, "java/lang/Number");
			mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Number", "intValue", "()I");
		}
		else if (long.class.equals(type)) {
			mv.visitTypeInsn(CHECKCAST, "java/lang/Number");
			mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Number", "longValue", "()J");
		}
		else if (short.class.equals(type)) {
			mv.visitTypeInsn(CHECKCAST, "java/lang/Number");
			mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Number", "shortValue", "()S");
		}
		else if (char.class.equals(type)) {
			Label labTest = new Label();
			Label labExit = new Label();
			mv.visitTypeInsn(INSTANCEOF, "java/lang/Character");
			mv.visitJumpInsn(IFNE, labTest);
			mv.visitVarInsn(ALOAD, objConvInd);
			mv.visitTypeInsn(CHECKCAST, "java/lang/Number");
			mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Number", "intValue", "()I");
			mv.visitJumpInsn(GOTO, labExit);
			mv.visitLabel(labTest);
			mv.visitVarInsn(ALOAD, objConvInd);
			mv.visitTypeInsn(CHECKCAST, "java/lang/Character");
			mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Character", "charValue", "()C");
			mv.visitLabel(labExit);
		}
		else if (byte.class.equals(type)) {
			mv.visitTypeInsn(CHECKCAST, "java/lang/Number");
			mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Number", "byteValue", "()B");
		}
		else if (boolean.class.equals(type)) {
			mv.visitTypeInsn(CHECKCAST, "java/lang/Boolean");
			mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Boolean", "booleanValue", "()Z");
		}
		else if (float.class.equals(type)) {
			mv.visitTypeInsn(CHECKCAST, "java/lang/Number");
			mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Number", "floatValue", "()F");
		}
		else if (double.class.equals(type)) {
			mv.visitTypeInsn(CHECKCAST, "java/lang/Number");
			mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Number", "doubleValue", "()D");
		}
	}

	/**
	 * Emits getPrimaryKey(pojo), which builds a CandidateKey from the helper's PK_INFO and sets
	 * each key column, by position, to the string form of the matching property. It returns null
	 * when the class has no best candidate key or the key has no columns. It also returns null
	 * when any column lacks a field, comes from an embedded object or is a reference.
	 */
	private static void generateGetPrimaryKey(ClassWriter cw, 
									CacheClass cc, Class pojoClass) throws Exception
	{
		// Locals: 1 is the POJO, 2 the column position, 3 the cast POJO and then the value, and 5
		// the key. Slot 4 stays free because boxing a long or double value into slot 3 also uses
		// slot 4.
		final int POJO = 1, TEMP = 3, INDEX = 2, CANDIDATEKEY = 5;
		String cInternalName = Type.getInternalName(pojoClass);
		
		MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "getPrimaryKey", "(Ljava/lang/Object;)Ljava/lang/Object;", null, new String[] { "java/lang/Exception" });
		mv.visitCode();

		pkInfo = cc.getBestCandidateKey();
		if (pkInfo == null) {
			generateReturnNullAndFinish(mv);
			return; //no PK
		}
		SQLColumn[] columns = pkInfo.getColumns();
		if (columns == null) {
			generateReturnNullAndFinish(mv);
			return;
		}
		
		for (int i = 0; i < columns.length; i++) {
			if (columns[i].getField() == null || columns[i].isFromEmbeddedObject() || columns[i].isReference()) {
				generateReturnNullAndFinish(mv);
				return;
			}
		}
		
		mv.visitTypeInsn(NEW, "com/selberix/objects/CandidateKey");
		mv.visitInsn(DUP);
		mv.visitFieldInsn(GETSTATIC, currentName, "PK_INFO", "Lcom/selberix/objects/reflect/CandidateKeyInfo;");

		mv.visitMethodInsn(INVOKESPECIAL, "com/selberix/objects/CandidateKey", "<init>", "(Lcom/selberix/objects/reflect/CandidateKeyInfo;)V");
		mv.visitVarInsn(ASTORE, CANDIDATEKEY);
		
		for (int i = 0; i < columns.length; i++) {
			
			mv.visitVarInsn(ALOAD, POJO);
			mv.visitTypeInsn(CHECKCAST, cInternalName);
			mv.visitVarInsn(ASTORE, 3);
			// BIPUSH takes a signed byte, so positions above 127 do not fit.
			mv.visitIntInsn(BIPUSH, i);
			mv.visitVarInsn(ISTORE, INDEX);
			
			String fieldName = columns[i].getField().getJavaName();
			Method m = getGetter(pojoClass, fieldName, false);
			Class type = null;
			Field f = null;
			if (m != null) {
				type = m.getReturnType();
			} else {
				f = getField(pojoClass, fieldName);
				if (f == null) {
					continue;
				}
				type = f.getType();
			}
			
			// A String property leaves its value directly as the argument of CandidateKey.set,
			// after the key and the position.
			if ((stringClass == null ? stringClass= PojoHelperGen.loadClass("java.lang.String") : stringClass).equals(type)) {

				mv.visitVarInsn(ALOAD, CANDIDATEKEY);
				mv.visitVarInsn(ILOAD, INDEX);
				mv.visitVarInsn(ALOAD, TEMP);
				if (m != null) {
					generateCallGetter(mv, cInternalName, m, TEMP);
				} else {
					generateGetFieldValue(mv, cInternalName, f, TEMP);
					// Field.get returned Object above the cast POJO that generateGetFieldValue
					// leaves beneath it; SWAP and POP remove the POJO, and the cast restores
					// String.
					if (!Modifier.isPublic(f.getModifiers())) {
						mv.visitInsn(SWAP);
						mv.visitInsn(POP);
						mv.visitTypeInsn(CHECKCAST, "java/lang/String");
					}
				}
				
			} else {
			
				mv.visitVarInsn(ALOAD, TEMP);
				if (m != null) {
					generateCallGetter(mv, cInternalName, m, TEMP);
				} else {
					generateGetFieldValue(mv, cInternalName, f, TEMP);
				}
				// Other types are boxed if primitive, then a non-null value is replaced by
				// toString(), so int 42 becomes the string 42; null stays null.
				mv.visitVarInsn(ASTORE, TEMP);
				
				mv.visitVarInsn(ALOAD, TEMP);
				Label endLabel = new Label();
				mv.visitJumpInsn(IFNULL, endLabel);
			
				mv.visitVarInsn(ALOAD, TEMP);
				mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "toString", "()Ljava/lang/String;");
				mv.visitVarInsn(ASTORE, TEMP);
				
				mv.visitLabel(endLabel);
				mv.visitVarInsn(ALOAD, CANDIDATEKEY);
				mv.visitVarInsn(ILOAD, INDEX);
				mv.visitVarInsn(ALOAD, TEMP);
				mv.visitTypeInsn(CHECKCAST, "java/lang/String");
			}

			mv.visitMethodInsn(INVOKEVIRTUAL, "com/selberix/objects/CandidateKey", "set", "(ILjava/lang/String;)V");

		}
		
		mv.visitVarInsn(ALOAD, CANDIDATEKEY);
		mv.visitInsn(ARETURN);
		mv.visitMaxs(0, 0);
		mv.visitEnd();
	}

	/**
	 * Ends a method whose only code returns null, for the cases where the rest of its code is not
	 * emitted.
	 */
	private static void generateReturnNullAndFinish(MethodVisitor mv) {
		generateReturnNull(mv);
		mv.visitMaxs(0, 0);
		mv.visitEnd();
	}

	private static void generateReturnNull(MethodVisitor mv) {
		mv.visitInsn(ACONST_NULL);
		mv.visitInsn(ARETURN);
	}

	/**
	 * Thrown at generation time, so no helper is defined for the class.
	 */
	private static void throwNoFieldException(String fName, String cInternalName) throws CacheException {
		throw new CacheException("Neither accessor nor field is found to access property " +
				fName + " in class " + cInternalName);
	}

	/**
	 * Emits getPojoId(pojo), using a declared id placeholder to choose the accessor when there is
	 * one. When the class has both id and rowId properties, the method returns null and
	 * hasIdPlaceholder is cleared. When it has id but no rowId, the rowId field is read. When it
	 * has no id property, a getter for id is used if present, and the rowId field otherwise.
	 */
	private static void generatePOJOIdGetter(ClassWriter cw, 
			CacheClass cc, Class pojoClass) throws Exception {
		final int POJO 		= 1;
		String cInternalName = Type.getInternalName(pojoClass);
		
		MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "getPojoId", "(Ljava/lang/Object;)Ljava/io/Serializable;", null, new String[] { "java/lang/Exception" });
		mv.visitCode();

		// The cast POJO pushed here is the receiver of a getter call, or the argument of
		// ObjectFactory.isProxy on the field paths.
		mv.visitVarInsn(ALOAD, POJO);
		mv.visitTypeInsn(CHECKCAST, cInternalName);
		
		String idPlaceholder = cc.getIdPlaceholder();

		if (idPlaceholder != null) {
			generatePojoIdGetterForPlaceholder(mv, pojoClass, cInternalName, idPlaceholder); 
		} else {
			String idField = "rowId";
			if (cc.getField("id") != null) {
				if (cc.getField(idField) != null) {
					mv.visitInsn(ACONST_NULL);	
					mv.visitInsn(ARETURN);
					hasIdPlaceholder = false;
				} else {
					generateGetPojoIdFromField(mv, pojoClass, idField, cInternalName);
				}
			} else {
				Method m = getGetter(pojoClass, "id", false);
				if (m != null) {
					generateReturnCallGetter(mv, cInternalName, m, false);
				} else {
					generateGetPojoIdFromField(mv, pojoClass, idField, cInternalName);
				}
			}
		}
		mv.visitMaxs(0, 0);
		mv.visitEnd();
	}

	/**
	 * Emits setPojoId(pojo, id), which returns true after storing the id in slot 2. It returns
	 * false when both id and rowId properties exist or the target field is missing. The setter or
	 * field is chosen by the same property tests as getPojoId.
	 */
	private static void generatePOJOIdSetter(ClassWriter cw, 
			CacheClass cc, Class pojoClass) throws Exception {
		final int POJO 		= 1, ID	= 2;
		String cInternalName = Type.getInternalName(pojoClass);
		
		MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "setPojoId", "(Ljava/lang/Object;Ljava/io/Serializable;)Z", null, new String[] { "java/lang/Exception" });
		mv.visitCode();

		mv.visitVarInsn(ALOAD, POJO);
		mv.visitTypeInsn(CHECKCAST, cInternalName);
		
		String idPlaceholder = cc.getIdPlaceholder();

		if (idPlaceholder != null) {
			generatePojoIdSetterForPlaceholder(mv, pojoClass, cInternalName, idPlaceholder);
		} else {
			String idField = "rowId";
			if (cc.getField("id") != null) {
				if (cc.getField(idField) != null) {
					mv.visitInsn(ICONST_0);	
					mv.visitInsn(IRETURN);
					mv.visitMaxs(0, 0);
					mv.visitEnd();
					return;
				} else {
					generateSetPojoIdToField(mv, pojoClass, idField, cInternalName);
				}
			} else {
				Method m = null;
				try {
					m = getSetter(pojoClass, "id");
				} catch (NoSuchFieldException e) {
				}
				if (m != null) {
					generateCallSetter(mv, cInternalName, m, ID, null);
				} else {
					generateSetPojoIdToField(mv, pojoClass, idField, cInternalName);
				}
			}
		}
		mv.visitInsn(ICONST_1);	
		mv.visitInsn(IRETURN);
		mv.visitMaxs(0, 0);
		mv.visitEnd();
	}

	/**
	 * Emits getVersionProperty(pojo), which returns null when the class has no version property
	 * and otherwise reads the property through its getter or field, boxed when primitive. The
	 * named property must be found by cc.getField, since its Java name is read without a null
	 * test.
	 */
	private static void generateVersionPropGetter(ClassWriter cw, CacheClass cc, Class pojoClass) throws Exception {
		
		final int POJO = 1;
		String cInternalName = Type.getInternalName(pojoClass);
		
		MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "getVersionProperty", "(Ljava/lang/Object;)Ljava/lang/Object;", null, null);
		mv.visitCode();

		mv.visitVarInsn(ALOAD, POJO);
		mv.visitTypeInsn(CHECKCAST, cInternalName);
		
		String versionPropertyName = cc.getVersionPropertyName();
		if (versionPropertyName == null) {
			mv.visitInsn(ACONST_NULL);
			mv.visitInsn(ARETURN);
		} else {
			CacheField field = cc.getField(versionPropertyName);
			String fieldName = field.getJavaName();
			Method m = getGetter(pojoClass, fieldName, false);
			if (m != null) { 
				generateReturnCallGetter(mv, cInternalName, m, false);
			} else {
				Field f = getField(pojoClass, fieldName);
				if (f != null) {
					generateReturnGetFieldValue(mv, cInternalName, f, false);
				}
			}
		}
		mv.visitMaxs(0, 0);
		mv.visitEnd();
	}

	/**
	 * Emits setVersionProperty(pojo, value), which stores slot 2 through the setter or field with
	 * the usual conversions; with no version property it only returns.
	 */
	private static void generateVersionPropSetter(ClassWriter cw, CacheClass cc, Class pojoClass) throws Exception {
		
		final int POJO = 1, VALUE = 2;
		String cInternalName = Type.getInternalName(pojoClass);
		
		MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "setVersionProperty", "(Ljava/lang/Object;Ljava/lang/Object;)V", null, new String[] { "java/lang/Exception" });
		mv.visitCode();

		mv.visitVarInsn(ALOAD, POJO);
		mv.visitTypeInsn(CHECKCAST, cInternalName);
		
		String versionPropertyName = cc.getVersionPropertyName();
		if (versionPropertyName != null) {
			CacheField field = cc.getField(versionPropertyName);
			String fieldName = field.getJavaName();
			Method m = getSetter(pojoClass, fieldName);
			if (m != null) {
				generateCallSetter(mv, cInternalName, m, VALUE, null);
			} else {
				Field f = getField(pojoClass, fieldName);
				if (f != null) {
					generateSetFieldValue(mv, cInternalName, f, VALUE, null);
				}
			}
		}
		mv.visitInsn(RETURN);
		mv.visitMaxs(0, 0);
		mv.visitEnd();
	}
	
	/**
	 * Emits hasIdPlaceholder() returning the flag as it stands when this runs, so
	 * generatePOJOIdGetter must have run before.
	 */
	private static void generateHasIdPlaceholder(ClassWriter cw) {

		MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "hasIdPlaceholder", "()Z", null, null);
		mv.visitCode();

		if (hasIdPlaceholder) {
			mv.visitInsn(ICONST_1);	
		} else {
			mv.visitInsn(ICONST_0);	
		}
		
		mv.visitInsn(IRETURN);
		mv.visitMaxs(0, 0);
		mv.visitEnd();
	}

	/**
	 * A getter is tried only when the placeholder starts with get. Any other placeholder, or a get
	 * name with no matching getter, is read as a field of that name.
	 */
	private static void generatePojoIdGetterForPlaceholder(MethodVisitor mv, 
			Class pojoClass, String cInternalName, String idPlaceholder) throws Exception {
		Method m = null;
		if (idPlaceholder.startsWith("get")) {
			m = getGetter(pojoClass, idPlaceholder, false);
		}
		
		if (m != null) {
			generateReturnCallGetter(mv, cInternalName, m, false);
		} else {
			generateGetPojoIdFromField(mv, pojoClass, idPlaceholder, cInternalName);
		}
	}

	/**
	 * The setter is looked up under the placeholder name, and without one the field of that name
	 * is written. getSetter's NoSuchFieldException is not caught here and aborts generation.
	 */
	private static void generatePojoIdSetterForPlaceholder(MethodVisitor mv, 
			Class pojoClass, String cInternalName, String idPlaceholder) throws Exception {

		Method m = getSetter(pojoClass, idPlaceholder);
		
		if (m != null) {
			generateCallSetter(mv, cInternalName, m, 2/*id*/, null);
		} else {
			generateSetPojoIdToField(mv, pojoClass, idPlaceholder, cInternalName);
		}
	}

	/**
	 * Reads the id field, returning null and clearing hasIdPlaceholder when the POJO has no such
	 * field. Before the read, the cast POJO on the stack is passed to ObjectFactory.isProxy. For a
	 * proxy, shadowObject_fetchData is called on it so that the field holds loaded data when read.
	 */
	private static void generateGetPojoIdFromField(MethodVisitor mv, Class pojoClass, 
										String idField, String cInternalName) throws NoSuchFieldException {
		Field f = null;
		try {
			f = getField(pojoClass, idField);
		} catch (NoSuchFieldException e) {
			mv.visitInsn(ACONST_NULL);	
			mv.visitInsn(ARETURN);
			hasIdPlaceholder = false;
			return;
		}

		mv.visitMethodInsn(INVOKESTATIC, "com/privitec/runtime/ObjectFactory", "isProxy", "(Ljava/lang/Object;)Z");
		Label apl = new Label();
		mv.visitJumpInsn(IFEQ, apl);
			mv.visitVarInsn(ALOAD, 1);
			mv.visitTypeInsn(CHECKCAST, "com/privitec/runtime/dynamic/Shadow");
			mv.visitMethodInsn(INVOKEINTERFACE, "com/privitec/runtime/dynamic/Shadow", "shadowObject_fetchData", "()V");
		mv.visitLabel(apl);
		
		mv.visitVarInsn(ALOAD, 1);
		mv.visitTypeInsn(CHECKCAST, cInternalName);
		
		generateReturnGetFieldValue(mv, cInternalName, f, false);
	}

	/**
	 * Writes the id in slot 2 into the named field of the POJO in slot 1; a missing field makes
	 * the emitted method return false.
	 */
	private static void generateSetPojoIdToField(MethodVisitor mv, Class pojoClass, String idField, String cInternalName) throws NoSuchFieldException {
		Field f = null;
		try {
			f = getField(pojoClass, idField);
		} catch (NoSuchFieldException e) {
			mv.visitInsn(ICONST_0);	
			mv.visitInsn(IRETURN);		//not found
			return;
		}

		mv.visitVarInsn(ALOAD, 1);
		mv.visitTypeInsn(CHECKCAST, cInternalName);
		
		generateSetFieldValue(mv, cInternalName, f, 2 /*id*/, null);
	}


	/**
	 * Offset from the object's slot to the local that holds a nested serial object; the top level
	 * uses slot 6.
	 */
	private static final int NEXT_SLOT		= 5;
	/**
	 * Emits eligibleForQuickSave(pojo, objectManager, flag, flag), which returns a constant false
	 * when the class has stream or non-literal serial fields. Otherwise it checks the POJO's
	 * fields, starting from the POJO in slot 1. It returns false at the first failing check and
	 * true when none fails.
	 */
	private static void generateEligibleForQuickSave(ClassWriter cw, 
		CacheClass cc, Class pojoClass) throws Exception {
		
		String cInternalName = Type.getInternalName(pojoClass);
		
		MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "eligibleForQuickSave", "(Ljava/lang/Object;Lcom/privitec/ObjectManager;ZZ)Z",
				null, new String[] {"java/lang/Exception"});
		mv.visitCode();

		if (hasIneligibleFields(cc)) {
			mv.visitInsn(ICONST_0);		
			mv.visitInsn(IRETURN);
		} else {
			generateCheckAllFieldsEligibleForQS(mv, cc, pojoClass, cInternalName, 1);
			mv.visitInsn(ICONST_1);		
			mv.visitInsn(IRETURN);
		}
		mv.visitMaxs(0, 0);
		mv.visitEnd();
	}

	/**
	 * Returns true at the first stream field or serial field whose type
	 * JalapenoBasicHelper.checkIfSerialObjectLiteral rejects. Such classes also get a stuff method
	 * that does nothing.
	 */
	private static boolean hasIneligibleFields(CacheClass cc) throws CacheException {
		CacheField[] fields = cc.getFields();
		for (int i = 0; i < fields.length; i++) {
			CacheField field = fields[i];
			if (field.isStream()) {
				return true;
			}
			if (field.isSerial() && !JalapenoBasicHelper.checkIfSerialObjectLiteral(field.getType())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Literal fields are never checked. Required fields are always checked first; the rest only
	 * when the fourth argument, in slot 4, is false. Nested calls for serial objects read the same
	 * slot 4, so the flag applies at every depth.
	 */
	private static void generateCheckAllFieldsEligibleForQS(MethodVisitor mv, 
		CacheClass cc, Class pojoClass, String cInternalName, int startSlot) throws Exception {
		
		CacheField[] fields = cc.getFields();
		int len = fields.length;
		for (int i = 0; i < len; i++) {
			CacheField field = fields[i];
			if (field.isLiteral() || !field.isRequired()) continue;
			generateCheckOneFieldEligibleForQS(mv, cc, pojoClass, cInternalName, startSlot, field);
		}
		
		// the last boolean argument of eligibleForQuickSave decides whether non-required fields are checked
		Label nonRequired = new Label();
		Label done = new Label();
		mv.visitVarInsn(ILOAD, 4);
		mv.visitJumpInsn(IFEQ, nonRequired);
		mv.visitJumpInsn(GOTO, done);
	
		mv.visitLabel(nonRequired);
		
		for (int i = 0; i < len; i++) {
			CacheField field = fields[i];
			if (field.isLiteral() || field.isRequired()) continue;
			generateCheckOneFieldEligibleForQS(mv, cc, pojoClass, cInternalName, startSlot, field);
		}
		mv.visitLabel(done);
	}

	/**
	 * The first matching kind decides the check. Child tables, and collections other than datatype
	 * collections, must be empty; a persistent reference must have an id; a serial object has its
	 * own fields checked recursively. Any other field passes.
	 */
	private static void generateCheckOneFieldEligibleForQS(MethodVisitor mv, 
		CacheClass cc, Class pojoClass, String cInternalName, int startSlot, 
		CacheField field) throws Exception {
		
		if (field.isChildTable()) {
			generateCheckCollectionEmpty(mv, field, pojoClass, cInternalName, startSlot);
		} else if (field.isCollection() && field.isElementDatatype()) {
			;
		} else if (field.isCollection()) { // as to Collection and Map
			generateCheckCollectionEmpty(mv, field, pojoClass, cInternalName, startSlot);
		} else if (field.isPersistent()) {
			generateCheckIdNotNull(mv, field, pojoClass, cInternalName, startSlot);
		} else if (field.isSerial()) {
			generateCheckSerialEligibleForQS(mv, field, pojoClass, cInternalName, startSlot);
		}
	}

	/**
	 * Reads the serial object and keeps it at startSlot + NEXT_SLOT. When it is not null, its
	 * class's fields are checked with that slot as the new object slot: the top level uses 1, then
	 * 6, then 11.
	 */
	private static void generateCheckSerialEligibleForQS(MethodVisitor mv, 
		CacheField field, Class pojoClass, String cInternalName, int startSlot) throws Exception {
	
		CacheClass childCC = field.getType();
		// The child POJO class is loaded through the parent's loader.
		Class childPojoClass = Class.forName(childCC.getJavaPojoName(), true, pojoClass.getClassLoader());
		String ccInternalName = Type.getInternalName(childPojoClass);
		
		generateGetValue(mv, field, pojoClass, cInternalName, startSlot);
		
		mv.visitVarInsn(ASTORE, NEXT_SLOT + startSlot);
		mv.visitVarInsn(ALOAD, NEXT_SLOT + startSlot);
		
		Label notNull = new Label();
		mv.visitJumpInsn(IFNULL, notNull);

		generateCheckAllFieldsEligibleForQS(mv, childCC, childPojoClass, ccInternalName, startSlot + NEXT_SLOT);
		
		mv.visitLabel(notNull);
	}

	/**
	 * Emits a test that makes the method return false when the collection or map held by the field
	 * is not empty; a null value passes. The value is kept in slot 5.
	 */
	private static void generateCheckCollectionEmpty(MethodVisitor mv, 
		CacheField field, Class pojoClass, String cInternalName, 
				int startSlot) throws NoSuchFieldException {
		
		Class type = generateGetValue(mv, field, pojoClass, cInternalName, startSlot);
		
		mv.visitVarInsn(ASTORE, 5);
		mv.visitVarInsn(ALOAD, 5);
		
		Label notNull = new Label();
		mv.visitJumpInsn(IFNULL, notNull);
		
		mv.visitVarInsn(ALOAD, 5);
		Class cls = collectionClass == null ? collectionClass= PojoHelperGen.loadClass("java.util.Collection") : collectionClass;
		if (cls.isAssignableFrom(type)) {
			mv.visitTypeInsn(CHECKCAST, "java/util/Collection");
			mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Collection", "isEmpty", "()Z");
		} else {
			cls = mapClass == null ? mapClass= PojoHelperGen.loadClass("java.util.Map") : mapClass;
			if (cls.isAssignableFrom(type)) {
				mv.visitTypeInsn(CHECKCAST, "java/util/Map");
				mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Map", "isEmpty", "()Z");
			}
		}
		mv.visitJumpInsn(IFNE, notNull);
		mv.visitInsn(ICONST_0);
		mv.visitInsn(IRETURN);
		mv.visitLabel(notNull);
	}

	/**
	 * Emits a test on a persistent reference, where null passes. Otherwise the method returns
	 * false when the third argument, in slot 3, is true, or when the object manager in slot 2
	 * gives no id for the object.
	 */
	private static void generateCheckIdNotNull(MethodVisitor mv, 
				CacheField field, Class pojoClass, String cInternalName, 
				int startSlot) throws NoSuchFieldException {
		generateGetValue(mv, field, pojoClass, cInternalName, startSlot);

		mv.visitVarInsn(ASTORE, 5);
		mv.visitVarInsn(ALOAD, 5);
		
		Label notNull = new Label();
		mv.visitJumpInsn(IFNULL, notNull);
		
		mv.visitVarInsn(ILOAD, 3);
		Label targetIsProxy = new Label();
		mv.visitJumpInsn(IFEQ, targetIsProxy);
		mv.visitInsn(ICONST_0);
		mv.visitInsn(IRETURN);
		mv.visitLabel(targetIsProxy);
		
		mv.visitVarInsn(ALOAD, 2);
		mv.visitVarInsn(ALOAD, 5);
		mv.visitMethodInsn(INVOKEINTERFACE, "com/privitec/ObjectManager", "getId", "(Ljava/lang/Object;)Ljava/io/Serializable;");
		mv.visitJumpInsn(IFNONNULL, notNull);
		mv.visitInsn(ICONST_0);
		mv.visitInsn(IRETURN);
		
		mv.visitLabel(notNull);
	}

	/**
	 * Leaves the value of the field of the object in startSlot on the stack, boxed if primitive,
	 * and returns its declared type.
	 */
	private static Class generateGetValue(MethodVisitor mv, 
					CacheField field, Class pojoClass, 
					String cInternalName, int startSlot) throws NoSuchFieldException {
		Class type;
		String fieldName = field.getJavaName();
		
		mv.visitVarInsn(ALOAD, startSlot);
		mv.visitTypeInsn(CHECKCAST, cInternalName);
		
		Method get = getGetter(pojoClass, fieldName, false);
		if (get != null) {
			generateCallGetter(mv, cInternalName, get, 2 /*temp*/);			
			type = get.getReturnType();
		} else {
			Field f = getField(pojoClass, fieldName);
			generateGetFieldValue(mv, cInternalName, f, 2);
			// The non-public path leaves the cast object beneath the value; SWAP and POP remove
			// it.
			if (!Modifier.isPublic(f.getModifiers())) {
				mv.visitInsn(SWAP);
				mv.visitInsn(POP);
			}
			type = f.getType();
		}
		return type;
	}

	/**
	 * For stream properties the getter for the name plus In is tried first, e.g. dataIn before
	 * data.
	 */
	private static Method getGetter(Class pojoClass, String fieldName, boolean stream) {
		Method m = null;
		if (stream) {
			m = getGetter(pojoClass, fieldName + "In");
		}
		if (m == null) { 
			m = getGetter(pojoClass, fieldName);
		}
		return m;
	}
	
	/**
	 * Looks for a public no-argument getter, inherited ones included. It tries the plain getter
	 * name first and then the boolean form, both built by ClassAnalizer, and returns null when
	 * neither exists.
	 */
	private static Method getGetter(Class pojoClass, String fName) {
		Class[] paramTypes = new Class[] {};
		String getterName = ClassAnalizer.propertyName2GetterName(fName, false);
		Method get = null;
		try {
			get = pojoClass.getMethod(getterName, paramTypes);
		} catch (NoSuchMethodException e1) {
			//can be boolean property
			getterName = ClassAnalizer.propertyName2GetterName(fName, true);
			try {
				get = pojoClass.getMethod(getterName, paramTypes);
			} catch (NoSuchMethodException e2) {
			}
		} 
		return get;
	}

	/**
	 * The parameter type must equal the property type that getJavaType finds, because getMethod
	 * matches exactly; a setter declared for another type yields null. Throws NoSuchFieldException
	 * when the property has neither getter nor field.
	 */
	private static Method getSetter(Class pojoClass, String fName) throws NoSuchFieldException, CacheException  {
		
		Class fType = getJavaType(pojoClass, fName, false);
		Class[] params = new Class[] {fType};
		String setterName = ClassAnalizer.propertyName2SetterName(fName);
		Method set = null;
		try {
			set = pojoClass.getMethod(setterName, params);
		} catch (NoSuchMethodException e) {
		}
		return set;
	}

	private static Field getField(Class pojoClass, String fName) throws NoSuchFieldException {
		return PojoOperations.getPrivateField(pojoClass, fName);
	}

	/**
	 * Called by generated static initializers. The checked exception becomes NoSuchFieldError, so
	 * the emitted code needs no handler and the helper's initialization fails instead.
	 */
	public static Field getFieldNoException(Class pojoClass, String fName) {
		try {
			return PojoOperations.getPrivateField(pojoClass, fName);
		} catch (NoSuchFieldException e) {
			throw new NoSuchFieldError(e.getMessage());
		}
	}

	/**
	 * Returns null for a concrete type, or for an abstract type that is neither a Collection nor a
	 * Map. Otherwise it loads the class named by the property's Java type name. com.selberix.
	 * names are loaded through this class's loader.
	 */
	private static Class abstractCollectionType(Class paramClass, String collTypeName) throws Exception
	{
		// Interfaces count as abstract, so a List parameter goes on to the checks below, while an
		// ArrayList parameter returns null here.
		if (!Modifier.isAbstract(paramClass.getModifiers())) return null;

		Class cls;

		cls = collectionClass == null ? collectionClass= PojoHelperGen.loadClass("java.util.Collection") : collectionClass;
		if (!cls.isAssignableFrom(paramClass)) {
			cls = mapClass == null ? mapClass= PojoHelperGen.loadClass("java.util.Map") : mapClass;
			if (!cls.isAssignableFrom(paramClass)) {
				return null;
			}
		}

		ClassLoader loader;

		if (collTypeName.startsWith("com.selberix.")) {
			Class c = (pojoHelperGenClass == null ? pojoHelperGenClass= PojoHelperGen.loadClass("com.selberix.codegenerator.helpers.PojoHelperGen") : pojoHelperGenClass);
			loader = c.getClassLoader();
		} else {
			loader = paramClass.getClassLoader();
		}
		
		Class elemType = PojoOperations.classForName(collTypeName, loader);
		
		return elemType;
	}

	private static void writeClass(String clsName, byte[] byteArray) throws IOException {
		clsName = "c:\\tmp\\generated\\" + clsName.replace('.', File.separatorChar);
		int i = clsName.lastIndexOf(File.separatorChar);
		File desDir = new File(clsName.substring(0, i));
		desDir.mkdirs();
		OutputStream os = new FileOutputStream(clsName + ".class");
		try	{
			os.write(byteArray);
		} finally {
			os.close();
		}
	}

	/**
	 * Identifies a non-public field by owner and name. The owner's internal name is stored as a
	 * descriptor, so a/b/C becomes La/b/C;, because the static initializer turns it into a class
	 * literal with Type.getType. equals and hashCode use both parts, so registering the same field
	 * twice leaves one entry.
	 */
	private static class FieldData {
		String className, name;
		
		public FieldData(String className, String name) {
			String fType = className;
			fType = "L" + fType + ";";
			this.className = fType;
			this.name = name;
		}

		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (obj == null || getClass() != obj.getClass()) return false;
			final FieldData fd = (FieldData)obj;
			if (className != null ? !className.equals(fd.className) : fd.className != null) return false;
			if (name != null ? !name.equals(fd.name) : fd.name != null) return false;
			return true;
		}

		public int hashCode() {
			int hash = 31 * (className != null ? className.hashCode() : 0) + (name != null ? name.hashCode() : 0);
			return hash;
		}
		
	}
	
	/**
	 * Class objects filled on first use through loadClass and reused afterwards.
	 */
	static Class pojoHelperGenClass;
	static Class stringClass;
	static Class byteArrayClass;
	static Class protectionDomainClass;
	static Class cacheClassClass;
	static Class objectClass;
	static Class integerClass;
	static Class longClass;
	static Class shortClass;
	static Class characterClass;
	static Class byteClass;
	static Class booleanClass;
	static Class floatClass;
	static Class doubleClass;
	static Class collectionClass;
	static Class mapClass;

	/**
	 * Resolves name through this class's loader and reports its absence as NoClassDefFoundError,
	 * with the ClassNotFoundException as cause.
	 */
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}

}
