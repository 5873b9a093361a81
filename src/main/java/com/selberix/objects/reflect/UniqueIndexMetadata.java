/*
 * The type TableMetadata.getUniqueIndicies lists; it adds nothing to CandidateKeyInfo.
 */
package com.selberix.objects.reflect;

public interface UniqueIndexMetadata extends CandidateKeyInfo {
}
