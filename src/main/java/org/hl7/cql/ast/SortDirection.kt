/*
 * Serializable sort directions where the short and long spellings stay separate constants with
 * distinct serialized names.
 */
package org.hl7.cql.ast

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SortDirection { @SerialName("asc") ASC, @SerialName("ascending") ASCENDING,
    @SerialName("desc") DESC, @SerialName("descending") DESCENDING }
