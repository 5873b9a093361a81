package com.selberix.cache.util;

/**
 * What the light binding over a third-party JDBC database needs in that database besides the
 * classes' own metadata.
 */
public interface ThirdPartyConnections {

  /**
   * Simple names of the %Compiler.LG classes whose layouts are copied to CACHE_SYS.LG_CLASSES,
   * so serialized metadata can be read without the server.
   */
  String[] SYS_MD_CLASSES = {
    "JavaClassDef", "JavaClassDefPointer", "JavaPropDef", "JavaElemDef", "MetaElemDef",
    "JavaColumnDef", "JavaTableDef", "JavaConstraintDef", "JavaIndexDef", "JavaForeignKeyDef",
    "JavaMethodDef", "JavaMtdArgDef", "MetaClassDef", "MetaQueryDef", "MetaMethodDef",
    "MetaMtdArgDef" };
}
