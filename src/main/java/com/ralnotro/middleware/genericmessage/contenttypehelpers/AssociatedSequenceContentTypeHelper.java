/*
 * Serializes a Map as an associative sequence: an item count, then key/value pairs, each written
 * as a full field with header and body through Field.Reference. Keys are described by one fixed
 * FieldType and values by a supplied ContentTypeHelper, so values may themselves be maps, bitsets
 * or other helper-encoded content. getLengthLength picks the width of the count, serialize writes
 * the count at that width, and deserialize reads it at the width the caller passes in. Both
 * directions use field id 0 and mandatory traits, so they stay in step.
 */
package com.ralnotro.middleware.genericmessage.contenttypehelpers;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.ContentType;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.activbase.SmallestIntegralSize;
import com.ralnotro.middleware.genericmessage.ContentTypeHelper;
import com.ralnotro.middleware.genericmessage.Field;
import com.ralnotro.middleware.genericmessage.FieldTraits;
import com.ralnotro.middleware.genericmessage.FieldType;

import java.util.HashMap;
import java.util.Map;

public class AssociatedSequenceContentTypeHelper<K, V> implements ContentTypeHelper<Map<K, V>>
{
    public AssociatedSequenceContentTypeHelper(FieldType keyFieldType, ContentTypeHelper<V> valueContentTypeHelper)
    {
        this.keyFieldType = keyFieldType;
        this.valueContentTypeHelper = valueContentTypeHelper;
    }
    
    public ContentType getContentType(Map<K, V> associatedSequence)
    {
        return ContentType.CONTENT_TYPE_ASSOCIATIVE_SEQUENCE;
    }

    @SuppressWarnings("unchecked")
    public Map<K, V> deserialize(MessageValidator messageValidator, ContentType contentType, int numberOfBytes) throws MiddlewareException
    {
        // A new HashMap is built, so the order of pairs on the wire is not kept. If a key appears
        // twice, put overwrites it and the last pair wins.
        Map<K, V> value = new HashMap<K, V>();
        
        if (ContentType.CONTENT_TYPE_ASSOCIATIVE_SEQUENCE == contentType)
        {
            int numberOfItems = (int)messageValidator.validateUnsignedBinaryIntegral(numberOfBytes, MessageHandler.Endian.ENDIAN_LITTLE);
            
            for (int i = 0; i < numberOfItems; ++i)
            {
                // Each item must hold the key field and then the value field, in that order. Only
                // header and body are read for each, and there is no field id to match.
                final Field.Reference<K> fieldKey = new Field.Reference<K>(new Field((short)0, keyFieldType, FieldTraits.MandatoryTraits), null);
                fieldKey.deserializeFieldHeaderBody(messageValidator);
                
                final Field.Reference<V> fieldValue = new Field.Reference<V>(new Field((short)0, valueContentTypeHelper, FieldTraits.MandatoryTraits), null);
                fieldValue.deserializeFieldHeaderBody(messageValidator);
                
                // getValue is reached through unchecked generic references, which is why the
                // method suppresses unchecked warnings.
                value.put(fieldKey.getValue(), fieldValue.getValue());
            }
        }
        else
        {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FIELD_TYPE);
        }
        
        return value;
    }

    public int getLengthLength(Map<K, V> associatedSequence)
    {
        // The width of the count prefix depends only on the number of entries, never on the sizes
        // of keys or values.
        return SmallestIntegralSize.getSmallestIntegralSize(associatedSequence.size());
    }
    
    public void serialize(MessageBuilder messageBuilder, int numberOfBytes, Map<K, V> associatedSequence) throws MiddlewareException
    {
        messageBuilder.appendUIntegral(associatedSequence.size(), numberOfBytes, MessageHandler.Endian.ENDIAN_LITTLE);
        
        // Pairs are written in the map's entrySet order, and the count written above must equal
        // the number of pairs that follow.
        for (Map.Entry<K, V> entry : associatedSequence.entrySet())
        {
            new Field.Reference<K>(new Field((short)0, keyFieldType, FieldTraits.MandatoryTraits), entry.getKey()).serializeFieldHeaderBody(messageBuilder);
            new Field.Reference<V>(new Field((short)0, valueContentTypeHelper, FieldTraits.MandatoryTraits), entry.getValue()).serializeFieldHeaderBody(messageBuilder);
        }
    }

    /**
     * Both fields are set once in the constructor and shared by serialize and deserialize, so the
     * key type and value helper are the same in both directions.
     */
    private final FieldType keyFieldType;
    private final ContentTypeHelper<V> valueContentTypeHelper;
}
