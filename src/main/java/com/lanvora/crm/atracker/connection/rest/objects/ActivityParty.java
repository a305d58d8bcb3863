/*
 * Models one participant of an activity, with a Gson serializer that writes a single lookup
 * binding plus a participation mask. The entity type supplies both the binding key and the
 * collection path of the value.
 */
package com.lanvora.crm.atracker.connection.rest.objects;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Represents a model object of activity party and its mapping into activity party JSON body
 */
public class ActivityParty {

    private final String id;
    private final EntityType entityType;
    private final ParticipationType participationType;

    public ActivityParty(String id, EntityType entityType, ParticipationType participationType) {
        this.id = id;
        this.entityType = entityType;
        this.participationType = participationType;
    }

    String partyIdKey() {
        return "partyid_" + entityType.entityName + "@odata.bind";
    }

    /**
     * CONTACT with id 123 gives "/contacts(123)", the collection path followed by the id in
     * parentheses.
     */
    String partyIdValue() {
        return entityType.endpoint + "(" + id + ")";
    }

    public static class ActivityPartySerializer implements JsonSerializer<ActivityParty> {
        @Override
        public JsonElement serialize(ActivityParty activityParty, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject activityPartyModel = new JsonObject();
            activityPartyModel.addProperty(activityParty.partyIdKey(), activityParty.partyIdValue());
            // Written as a number: SENDER gives 1 and RECIPIENT gives 2.
            activityPartyModel.addProperty("participationtypemask", activityParty.participationType.mask);
            return activityPartyModel;
        }
    }

    public enum ParticipationType {
        SENDER(1), RECIPIENT(2);

        final int mask;

        ParticipationType(int mask) {
            this.mask = mask;
        }
    }
}
