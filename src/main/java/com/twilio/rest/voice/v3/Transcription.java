package com.twilio.rest.voice.v3;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.twilio.base.Resource;
import com.twilio.converter.ISO8601Deserializer;
import com.twilio.converter.ISO8601Serializer;
import com.twilio.converter.Promoter;
import com.twilio.exception.ApiConnectionException;
import com.twilio.exception.ApiException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Generated;
import lombok.Getter;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Transcription extends Resource {

    public static TranscriptionCreator creator(final CreateV3TranscriptionsRequest createV3TranscriptionsRequest) {
        return new TranscriptionCreator(createV3TranscriptionsRequest);
    }

    public static TranscriptionFetcher fetcher(final String pathTranscriptionId) {
        return new TranscriptionFetcher(pathTranscriptionId);
    }

    public static TranscriptionReader reader() {
        return new TranscriptionReader();
    }

    public static Transcription fromJson(final String json, final ObjectMapper objectMapper) {
        // Convert all checked exceptions to Runtime
        try {
            return objectMapper.readValue(json, Transcription.class);
        } catch (final JsonMappingException | JsonParseException e) {
            throw new ApiException(e.getMessage(), e);
        } catch (final IOException e) {
            throw new ApiConnectionException(e.getMessage(), e);
        }
    }

    public static Transcription fromJson(final InputStream json, final ObjectMapper objectMapper) {
        // Convert all checked exceptions to Runtime
        try {
            return objectMapper.readValue(json, Transcription.class);
        } catch (final JsonMappingException | JsonParseException e) {
            throw new ApiException(e.getMessage(), e);
        } catch (final IOException e) {
            throw new ApiConnectionException(e.getMessage(), e);
        }
    }

    public static String toJson(final Object object, final ObjectMapper mapper) {
        try {
            return mapper.writeValueAsString(object);
        } catch (final JsonMappingException e) {
            throw new ApiException(e.getMessage(), e);
        } catch (final JsonProcessingException e) {
            throw new ApiException(e.getMessage(), e);
        } catch (final IOException e) {
            throw new ApiConnectionException(e.getMessage(), e);
        }
    }

    @JsonCreator
    private Transcription() { }
    
    @Override
    public boolean equals(final Object o) {
        if (o == null || o.getClass() != getClass()) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return 1;
    }

    @Override
    @lombok.Generated
    public String toString() {
        return "Transcription()";
    }

    @JsonDeserialize(builder = VoiceV3TranscriptionTranscriptionListMeta.Builder.class)
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public static class VoiceV3TranscriptionTranscriptionListMeta {
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @JsonProperty("key")
        private final String key;
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @JsonProperty("pageSize")
        private final Integer pageSize;
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @JsonProperty("previousToken")
        private final String previousToken;
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @JsonProperty("nextToken")
        private final String nextToken;
    

        private VoiceV3TranscriptionTranscriptionListMeta(final Builder builder) {
            this.key = builder.key;
            this.pageSize = builder.pageSize;
            this.previousToken = builder.previousToken;
            this.nextToken = builder.nextToken;
        }
    
        /**
         * Creates a builder for the VoiceV3TranscriptionTranscriptionListMeta
         * @param key the key
         * @param pageSize the page size
         * @return builder
         */
        public static Builder builder(final String key, final Integer pageSize) {
            return new Builder(key, pageSize);
        }

        /**
         * Converts a JSON String into a VoiceV3TranscriptionTranscriptionListMeta object using the provided
         * ObjectMapper.
         *
         * @param jsonString Raw JSON String
         * @param mapper Jackson ObjectMapper
         * @return VoiceV3TranscriptionTranscriptionListMeta object represented by the
         *                       provided JSON
         */
        public static VoiceV3TranscriptionTranscriptionListMeta fromJson(final String jsonString,
                                                                         final ObjectMapper mapper) throws IOException {
            return mapper.readValue(jsonString, VoiceV3TranscriptionTranscriptionListMeta.class);
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            VoiceV3TranscriptionTranscriptionListMeta other = (VoiceV3TranscriptionTranscriptionListMeta) o;
            return 
                Objects.equals(key, other.key) &&
                Objects.equals(pageSize, other.pageSize) &&
                Objects.equals(previousToken, other.previousToken) &&
                Objects.equals(nextToken, other.nextToken);
        }

        @Override
        public int hashCode() {
            return Objects.hash(key, pageSize, previousToken, nextToken);
        }

        @Override
        @lombok.Generated
        public String toString() {
            return "Transcription.VoiceV3TranscriptionTranscriptionListMeta(key=" + getKey() + ", pageSize=" + getPageSize() + ", previousToken=" + getPreviousToken() + ", nextToken=" + getNextToken() + ")";
        }

        @lombok.Generated
        public String getKey() {
            return this.key;
        }

        @lombok.Generated
        public Integer getPageSize() {
            return this.pageSize;
        }

        @lombok.Generated
        public String getPreviousToken() {
            return this.previousToken;
        }

        @lombok.Generated
        public String getNextToken() {
            return this.nextToken;
        }

        @JsonPOJOBuilder(withPrefix = "")
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class Builder {
            @JsonProperty("key")
            private String key;
            @JsonProperty("pageSize")
            private Integer pageSize;
            @JsonProperty("previousToken")
            private String previousToken;
            @JsonProperty("nextToken")
            private String nextToken;
    
            @JsonCreator
            public Builder(
                @JsonProperty("key")
                final String key,
                @JsonProperty("pageSize")
                final Integer pageSize
            ) {
                this.key = key;
                this.pageSize = pageSize;
            }
    
            @JsonInclude(JsonInclude.Include.NON_EMPTY)
            @JsonProperty("previousToken")
            public Builder previousToken(final String previousToken) {
                this.previousToken = previousToken;
                return this;
            }

            @JsonInclude(JsonInclude.Include.NON_EMPTY)
            @JsonProperty("nextToken")
            public Builder nextToken(final String nextToken) {
                this.nextToken = nextToken;
                return this;
            }

            /**
             * Build a VoiceV3TranscriptionTranscriptionListMeta object.
             *
             * @return the built object
             */
            public VoiceV3TranscriptionTranscriptionListMeta build() {
                return new VoiceV3TranscriptionTranscriptionListMeta(this);
            }
        }
    }

    @JsonDeserialize(builder = VoiceV3TranscriptionTranscription.Builder.class)
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public static class VoiceV3TranscriptionTranscription {
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @JsonProperty("id")
        private final String id;
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @JsonProperty("accountId")
        private final String accountId;
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @JsonProperty("status")
        private final Status status;
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @JsonProperty("transcriptionConfigurationId")
        private final String transcriptionConfigurationId;
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @JsonProperty("mediaUrl")
        private final URI mediaUrl;
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @JsonProperty("sourceId")
        private final String sourceId;
        @JsonDeserialize(using = ISO8601Deserializer.class)
        @JsonSerialize(using = ISO8601Serializer.class)
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @JsonProperty("audioStartedAt")
        private final ZonedDateTime audioStartedAt;
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @JsonProperty("conversationId")
        private final String conversationId;
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @JsonProperty("participants")
        private final List<VoiceV3TranscriptionParticipant> participants;
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @JsonProperty("duration")
        private final Integer duration;
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @JsonProperty("resolvedConfiguration")
        private final VoiceV3TranscriptionResolvedConfiguration resolvedConfiguration;
        @JsonDeserialize(using = ISO8601Deserializer.class)
        @JsonSerialize(using = ISO8601Serializer.class)
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @JsonProperty("createdAt")
        private final ZonedDateTime createdAt;
        @JsonDeserialize(using = ISO8601Deserializer.class)
        @JsonSerialize(using = ISO8601Serializer.class)
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @JsonProperty("updatedAt")
        private final ZonedDateTime updatedAt;
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @JsonProperty("url")
        private final URI url;
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @JsonProperty("links")
        private final Map<String, String> links;
    

        private VoiceV3TranscriptionTranscription(final Builder builder) {
            this.id = builder.id;
            this.accountId = builder.accountId;
            this.status = builder.status;
            this.transcriptionConfigurationId = builder.transcriptionConfigurationId;
            this.mediaUrl = builder.mediaUrl;
            this.sourceId = builder.sourceId;
            this.audioStartedAt = builder.audioStartedAt;
            this.conversationId = builder.conversationId;
            this.participants = builder.participants;
            this.duration = builder.duration;
            this.resolvedConfiguration = builder.resolvedConfiguration;
            this.createdAt = builder.createdAt;
            this.updatedAt = builder.updatedAt;
            this.url = builder.url;
            this.links = builder.links;
        }
    
        /**
         * Creates a builder for the VoiceV3TranscriptionTranscription
         * @param id id of the transcription
         * @param accountId id of the account
         * @param status the status of the transcription
         * @param transcriptionConfigurationId id of the transcription configuration
         * @param createdAt creation time
         * @param updatedAt time of the last update
         * @param url url of the current resource
         * @return builder
         */
        public static Builder builder(final String id,
                                      final String accountId,
                                      final Status status,
                                      final String transcriptionConfigurationId,
                                      final ZonedDateTime createdAt,
                                      final ZonedDateTime updatedAt,
                                      final URI url) {
            return new Builder(id, accountId, status, transcriptionConfigurationId, createdAt, updatedAt, url);
        }

        /**
         * Converts a JSON String into a VoiceV3TranscriptionTranscription object using the provided
         * ObjectMapper.
         *
         * @param jsonString Raw JSON String
         * @param mapper Jackson ObjectMapper
         * @return VoiceV3TranscriptionTranscription object represented by the
         *                       provided JSON
         */
        public static VoiceV3TranscriptionTranscription fromJson(final String jsonString,
                                                                 final ObjectMapper mapper) throws IOException {
            return mapper.readValue(jsonString, VoiceV3TranscriptionTranscription.class);
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            VoiceV3TranscriptionTranscription other = (VoiceV3TranscriptionTranscription) o;
            return 
                Objects.equals(id, other.id) &&
                Objects.equals(accountId, other.accountId) &&
                Objects.equals(status, other.status) &&
                Objects.equals(transcriptionConfigurationId, other.transcriptionConfigurationId) &&
                Objects.equals(mediaUrl, other.mediaUrl) &&
                Objects.equals(sourceId, other.sourceId) &&
                Objects.equals(audioStartedAt, other.audioStartedAt) &&
                Objects.equals(conversationId, other.conversationId) &&
                Objects.equals(participants, other.participants) &&
                Objects.equals(duration, other.duration) &&
                Objects.equals(resolvedConfiguration, other.resolvedConfiguration) &&
                Objects.equals(createdAt, other.createdAt) &&
                Objects.equals(updatedAt, other.updatedAt) &&
                Objects.equals(url, other.url) &&
                Objects.equals(links, other.links);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, accountId, status, transcriptionConfigurationId, mediaUrl, sourceId, audioStartedAt, conversationId, participants, duration, resolvedConfiguration, createdAt, updatedAt, url, links);
        }

        @Override
        @lombok.Generated
        public String toString() {
            return "Transcription.VoiceV3TranscriptionTranscription(id=" + getId() + ", accountId=" + getAccountId() + ", status=" + getStatus() + ", transcriptionConfigurationId=" + getTranscriptionConfigurationId() + ", mediaUrl=" + getMediaUrl() + ", sourceId=" + getSourceId() + ", audioStartedAt=" + getAudioStartedAt() + ", conversationId=" + getConversationId() + ", participants=" + getParticipants() + ", duration=" + getDuration() + ", resolvedConfiguration=" + getResolvedConfiguration() + ", createdAt=" + getCreatedAt() + ", updatedAt=" + getUpdatedAt() + ", url=" + getUrl() + ", links=" + getLinks() + ")";
        }

        @lombok.Generated
        public String getId() {
            return this.id;
        }

        @lombok.Generated
        public String getAccountId() {
            return this.accountId;
        }

        @lombok.Generated
        public Status getStatus() {
            return this.status;
        }

        @lombok.Generated
        public String getTranscriptionConfigurationId() {
            return this.transcriptionConfigurationId;
        }

        @lombok.Generated
        public URI getMediaUrl() {
            return this.mediaUrl;
        }

        @lombok.Generated
        public String getSourceId() {
            return this.sourceId;
        }

        @lombok.Generated
        public ZonedDateTime getAudioStartedAt() {
            return this.audioStartedAt;
        }

        @lombok.Generated
        public String getConversationId() {
            return this.conversationId;
        }

        @lombok.Generated
        public List<VoiceV3TranscriptionParticipant> getParticipants() {
            return this.participants;
        }

        @lombok.Generated
        public Integer getDuration() {
            return this.duration;
        }

        @lombok.Generated
        public VoiceV3TranscriptionResolvedConfiguration getResolvedConfiguration() {
            return this.resolvedConfiguration;
        }

        @lombok.Generated
        public ZonedDateTime getCreatedAt() {
            return this.createdAt;
        }

        @lombok.Generated
        public ZonedDateTime getUpdatedAt() {
            return this.updatedAt;
        }

        @lombok.Generated
        public URI getUrl() {
            return this.url;
        }

        @lombok.Generated
        public Map<String, String> getLinks() {
            return this.links;
        }

        @JsonPOJOBuilder(withPrefix = "")
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class Builder {
            @JsonProperty("id")
            private String id;
            @JsonProperty("accountId")
            private String accountId;
            @JsonProperty("status")
            private Status status;
            @JsonProperty("transcriptionConfigurationId")
            private String transcriptionConfigurationId;
            @JsonProperty("mediaUrl")
            private URI mediaUrl;
            @JsonProperty("sourceId")
            private String sourceId;
            @JsonDeserialize(using = ISO8601Deserializer.class)
            @JsonSerialize(using = ISO8601Serializer.class)
            @JsonProperty("audioStartedAt")
            private ZonedDateTime audioStartedAt;
            @JsonProperty("conversationId")
            private String conversationId;
            @JsonProperty("participants")
            private List<VoiceV3TranscriptionParticipant> participants;
            @JsonProperty("duration")
            private Integer duration;
            @JsonProperty("resolvedConfiguration")
            private VoiceV3TranscriptionResolvedConfiguration resolvedConfiguration;
            @JsonDeserialize(using = ISO8601Deserializer.class)
            @JsonSerialize(using = ISO8601Serializer.class)
            @JsonProperty("createdAt")
            private ZonedDateTime createdAt;
            @JsonDeserialize(using = ISO8601Deserializer.class)
            @JsonSerialize(using = ISO8601Serializer.class)
            @JsonProperty("updatedAt")
            private ZonedDateTime updatedAt;
            @JsonProperty("url")
            private URI url;
            @JsonProperty("links")
            private Map<String, String> links;
    
            @JsonCreator
            public Builder(
                @JsonProperty("id")
                final String id,
                @JsonProperty("accountId")
                final String accountId,
                @JsonProperty("status")
                final Status status,
                @JsonProperty("transcriptionConfigurationId")
                final String transcriptionConfigurationId,
                @JsonProperty("createdAt")
                final ZonedDateTime createdAt,
                @JsonProperty("updatedAt")
                final ZonedDateTime updatedAt,
                @JsonProperty("url")
                final URI url
            ) {
                this.id = id;
                this.accountId = accountId;
                this.status = status;
                this.transcriptionConfigurationId = transcriptionConfigurationId;
                this.createdAt = createdAt;
                this.updatedAt = updatedAt;
                this.url = url;
            }
    
            @JsonInclude(JsonInclude.Include.NON_EMPTY)
            @JsonProperty("mediaUrl")
            public Builder mediaUrl(final URI mediaUrl) {
                this.mediaUrl = mediaUrl;
                return this;
            }

            @JsonInclude(JsonInclude.Include.NON_EMPTY)
            @JsonProperty("sourceId")
            public Builder sourceId(final String sourceId) {
                this.sourceId = sourceId;
                return this;
            }

            @JsonDeserialize(using = ISO8601Deserializer.class)
            @JsonSerialize(using = ISO8601Serializer.class)
            @JsonInclude(JsonInclude.Include.NON_EMPTY)
            @JsonProperty("audioStartedAt")
            public Builder audioStartedAt(final ZonedDateTime audioStartedAt) {
                this.audioStartedAt = audioStartedAt;
                return this;
            }

            @JsonInclude(JsonInclude.Include.NON_EMPTY)
            @JsonProperty("conversationId")
            public Builder conversationId(final String conversationId) {
                this.conversationId = conversationId;
                return this;
            }

            @JsonInclude(JsonInclude.Include.NON_EMPTY)
            @JsonProperty("participants")
            public Builder participants(final List<VoiceV3TranscriptionParticipant> participants) {
                this.participants = participants;
                return this;
            }

            @JsonInclude(JsonInclude.Include.NON_EMPTY)
            @JsonProperty("duration")
            public Builder duration(final Integer duration) {
                this.duration = duration;
                return this;
            }

            @JsonInclude(JsonInclude.Include.NON_EMPTY)
            @JsonProperty("resolvedConfiguration")
            public Builder resolvedConfiguration(final VoiceV3TranscriptionResolvedConfiguration resolvedConfiguration) {
                this.resolvedConfiguration = resolvedConfiguration;
                return this;
            }

            @JsonInclude(JsonInclude.Include.NON_EMPTY)
            @JsonProperty("links")
            /**
             * urls of the resource instance
             * @param links urls of the resource instance
             * @return builder
             */
            public Builder links(final Map<String, String> links) {
                this.links = links;
                return this;
            }

            /**
             * Build a VoiceV3TranscriptionTranscription object.
             *
             * @return the built object
             */
            public VoiceV3TranscriptionTranscription build() {
                return new VoiceV3TranscriptionTranscription(this);
            }
        }
    }

    @JsonDeserialize(builder = VoiceV3TranscriptionResolvedConfigurationParticipantDefaults.Builder.class)
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public static class VoiceV3TranscriptionResolvedConfigurationParticipantDefaults {
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @JsonProperty("audioChannelIndex")
        private final Integer audioChannelIndex;
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @JsonProperty("type")
        private final Type type;
    

        private VoiceV3TranscriptionResolvedConfigurationParticipantDefaults(final Builder builder) {
            this.audioChannelIndex = builder.audioChannelIndex;
            this.type = builder.type;
        }
    
        /**
         * Creates a builder for the VoiceV3TranscriptionResolvedConfigurationParticipantDefaults
         * @param audioChannelIndex audio channel index
         * @param type role or type of the participant
         * @return builder
         */
        public static Builder builder(final Integer audioChannelIndex, final Type type) {
            return new Builder(audioChannelIndex, type);
        }

        /**
         * Converts a JSON String into a VoiceV3TranscriptionResolvedConfigurationParticipantDefaults object using the provided
         * ObjectMapper.
         *
         * @param jsonString Raw JSON String
         * @param mapper Jackson ObjectMapper
         * @return VoiceV3TranscriptionResolvedConfigurationParticipantDefaults object represented by the
         *                       provided JSON
         */
        public static VoiceV3TranscriptionResolvedConfigurationParticipantDefaults fromJson(final String jsonString,
                                                                                            final ObjectMapper mapper) throws IOException {
            return mapper.readValue(jsonString, VoiceV3TranscriptionResolvedConfigurationParticipantDefaults.class);
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            VoiceV3TranscriptionResolvedConfigurationParticipantDefaults other = (VoiceV3TranscriptionResolvedConfigurationParticipantDefaults) o;
            return 
                Objects.equals(audioChannelIndex, other.audioChannelIndex) &&
                Objects.equals(type, other.type);
        }

        @Override
        public int hashCode() {
            return Objects.hash(audioChannelIndex, type);
        }

        @Override
        @lombok.Generated
        public String toString() {
            return "Transcription.VoiceV3TranscriptionResolvedConfigurationParticipantDefaults(audioChannelIndex=" + getAudioChannelIndex() + ", type=" + getType() + ")";
        }

        @lombok.Generated
        public Integer getAudioChannelIndex() {
            return this.audioChannelIndex;
        }

        @lombok.Generated
        public Type getType() {
            return this.type;
        }

        @JsonPOJOBuilder(withPrefix = "")
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class Builder {
            @JsonProperty("audioChannelIndex")
            private Integer audioChannelIndex;
            @JsonProperty("type")
            private Type type;
    
            @JsonCreator
            public Builder(
                @JsonProperty("audioChannelIndex")
                final Integer audioChannelIndex,
                @JsonProperty("type")
                final Type type
            ) {
                this.audioChannelIndex = audioChannelIndex;
                this.type = type;
            }
    
            /**
             * Build a VoiceV3TranscriptionResolvedConfigurationParticipantDefaults object.
             *
             * @return the built object
             */
            public VoiceV3TranscriptionResolvedConfigurationParticipantDefaults build() {
                return new VoiceV3TranscriptionResolvedConfigurationParticipantDefaults(this);
            }
        }
    }

    @JsonDeserialize(builder = CreateV3TranscriptionsRequest.Builder.class)
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public static class CreateV3TranscriptionsRequest {
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @JsonProperty("transcriptionConfigurationId")
        private final String transcriptionConfigurationId;
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @JsonProperty("inputSource")
        private final InputSource inputSource;
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @JsonProperty("sourceId")
        private final String sourceId;
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @JsonProperty("participants")
        private final List<VoiceV3TranscriptionParticipant> participants;
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @JsonProperty("mediaUrl")
        private final URI mediaUrl;
        @JsonDeserialize(using = ISO8601Deserializer.class)
        @JsonSerialize(using = ISO8601Serializer.class)
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @JsonProperty("audioStartedAt")
        private final ZonedDateTime audioStartedAt;
    

        private CreateV3TranscriptionsRequest(final Builder builder) {
            this.transcriptionConfigurationId = builder.transcriptionConfigurationId;
            this.inputSource = builder.inputSource;
            this.sourceId = builder.sourceId;
            this.participants = builder.participants;
            this.mediaUrl = builder.mediaUrl;
            this.audioStartedAt = builder.audioStartedAt;
        }
    
        /**
         * Creates a builder for the CreateV3TranscriptionsRequest
         * @return builder
         */
        public static Builder builder() {
            return new Builder();
        }

        /**
         * Converts a JSON String into a CreateV3TranscriptionsRequest object using the provided
         * ObjectMapper.
         *
         * @param jsonString Raw JSON String
         * @param mapper Jackson ObjectMapper
         * @return CreateV3TranscriptionsRequest object represented by the
         *                       provided JSON
         */
        public static CreateV3TranscriptionsRequest fromJson(final String jsonString,
                                                             final ObjectMapper mapper) throws IOException {
            return mapper.readValue(jsonString, CreateV3TranscriptionsRequest.class);
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            CreateV3TranscriptionsRequest other = (CreateV3TranscriptionsRequest) o;
            return 
                Objects.equals(transcriptionConfigurationId, other.transcriptionConfigurationId) &&
                Objects.equals(inputSource, other.inputSource) &&
                Objects.equals(sourceId, other.sourceId) &&
                Objects.equals(participants, other.participants) &&
                Objects.equals(mediaUrl, other.mediaUrl) &&
                Objects.equals(audioStartedAt, other.audioStartedAt);
        }

        @Override
        public int hashCode() {
            return Objects.hash(transcriptionConfigurationId, inputSource, sourceId, participants, mediaUrl, audioStartedAt);
        }

        @Override
        @lombok.Generated
        public String toString() {
            return "Transcription.CreateV3TranscriptionsRequest(transcriptionConfigurationId=" + getTranscriptionConfigurationId() + ", inputSource=" + getInputSource() + ", sourceId=" + getSourceId() + ", participants=" + getParticipants() + ", mediaUrl=" + getMediaUrl() + ", audioStartedAt=" + getAudioStartedAt() + ")";
        }

        @lombok.Generated
        public String getTranscriptionConfigurationId() {
            return this.transcriptionConfigurationId;
        }

        @lombok.Generated
        public InputSource getInputSource() {
            return this.inputSource;
        }

        @lombok.Generated
        public String getSourceId() {
            return this.sourceId;
        }

        @lombok.Generated
        public List<VoiceV3TranscriptionParticipant> getParticipants() {
            return this.participants;
        }

        @lombok.Generated
        public URI getMediaUrl() {
            return this.mediaUrl;
        }

        @lombok.Generated
        public ZonedDateTime getAudioStartedAt() {
            return this.audioStartedAt;
        }

        @JsonPOJOBuilder(withPrefix = "")
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class Builder {
            @JsonProperty("transcriptionConfigurationId")
            private String transcriptionConfigurationId;
            @JsonProperty("inputSource")
            private InputSource inputSource;
            @JsonProperty("sourceId")
            private String sourceId;
            @JsonProperty("participants")
            private List<VoiceV3TranscriptionParticipant> participants;
            @JsonProperty("mediaUrl")
            private URI mediaUrl;
            @JsonDeserialize(using = ISO8601Deserializer.class)
            @JsonSerialize(using = ISO8601Serializer.class)
            @JsonProperty("audioStartedAt")
            private ZonedDateTime audioStartedAt;
    
            public Builder() {
            }
    
            @JsonInclude(JsonInclude.Include.NON_EMPTY)
            @JsonProperty("transcriptionConfigurationId")
            public Builder transcriptionConfigurationId(final String transcriptionConfigurationId) {
                this.transcriptionConfigurationId = transcriptionConfigurationId;
                return this;
            }

            @JsonInclude(JsonInclude.Include.NON_EMPTY)
            @JsonProperty("inputSource")
            public Builder inputSource(final InputSource inputSource) {
                this.inputSource = inputSource;
                return this;
            }

            @JsonInclude(JsonInclude.Include.NON_EMPTY)
            @JsonProperty("sourceId")
            /**
             * id for the source media that will be transcribed
             * @param sourceId id for the source media that will be transcribed
             * @return builder
             */
            public Builder sourceId(final String sourceId) {
                this.sourceId = sourceId;
                return this;
            }

            @JsonInclude(JsonInclude.Include.NON_EMPTY)
            @JsonProperty("participants")
            public Builder participants(final List<VoiceV3TranscriptionParticipant> participants) {
                this.participants = participants;
                return this;
            }

            @JsonInclude(JsonInclude.Include.NON_EMPTY)
            @JsonProperty("mediaUrl")
            /**
             * the media url of the recording to transcribe
             * @param mediaUrl the media url of the recording to transcribe
             * @return builder
             */
            public Builder mediaUrl(final URI mediaUrl) {
                this.mediaUrl = mediaUrl;
                return this;
            }

            @JsonDeserialize(using = ISO8601Deserializer.class)
            @JsonSerialize(using = ISO8601Serializer.class)
            @JsonInclude(JsonInclude.Include.NON_EMPTY)
            @JsonProperty("audioStartedAt")
            public Builder audioStartedAt(final ZonedDateTime audioStartedAt) {
                this.audioStartedAt = audioStartedAt;
                return this;
            }

            /**
             * Build a CreateV3TranscriptionsRequest object.
             *
             * @return the built object
             */
            public CreateV3TranscriptionsRequest build() {
                return new CreateV3TranscriptionsRequest(this);
            }
        }
    }

    @JsonDeserialize(builder = VoiceV3TranscriptionResolvedConfiguration.Builder.class)
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public static class VoiceV3TranscriptionResolvedConfiguration {
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @JsonProperty("transcriptionEngine")
        private final String transcriptionEngine;
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @JsonProperty("speechModel")
        private final String speechModel;
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @JsonProperty("language")
        private final String language;
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @JsonProperty("transcriptionStatusCallback")
        private final VoiceV3TranscriptionTranscriptionStatusCallback transcriptionStatusCallback;
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @JsonProperty("conversationConfigurationId")
        private final String conversationConfigurationId;
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @JsonProperty("participantDefaults")
        private final List<VoiceV3TranscriptionResolvedConfigurationParticipantDefaults> participantDefaults;
    

        private VoiceV3TranscriptionResolvedConfiguration(final Builder builder) {
            this.transcriptionEngine = builder.transcriptionEngine;
            this.speechModel = builder.speechModel;
            this.language = builder.language;
            this.transcriptionStatusCallback = builder.transcriptionStatusCallback;
            this.conversationConfigurationId = builder.conversationConfigurationId;
            this.participantDefaults = builder.participantDefaults;
        }
    
        /**
         * Creates a builder for the VoiceV3TranscriptionResolvedConfiguration
         * @return builder
         */
        public static Builder builder() {
            return new Builder();
        }

        /**
         * Converts a JSON String into a VoiceV3TranscriptionResolvedConfiguration object using the provided
         * ObjectMapper.
         *
         * @param jsonString Raw JSON String
         * @param mapper Jackson ObjectMapper
         * @return VoiceV3TranscriptionResolvedConfiguration object represented by the
         *                       provided JSON
         */
        public static VoiceV3TranscriptionResolvedConfiguration fromJson(final String jsonString,
                                                                         final ObjectMapper mapper) throws IOException {
            return mapper.readValue(jsonString, VoiceV3TranscriptionResolvedConfiguration.class);
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            VoiceV3TranscriptionResolvedConfiguration other = (VoiceV3TranscriptionResolvedConfiguration) o;
            return 
                Objects.equals(transcriptionEngine, other.transcriptionEngine) &&
                Objects.equals(speechModel, other.speechModel) &&
                Objects.equals(language, other.language) &&
                Objects.equals(transcriptionStatusCallback, other.transcriptionStatusCallback) &&
                Objects.equals(conversationConfigurationId, other.conversationConfigurationId) &&
                Objects.equals(participantDefaults, other.participantDefaults);
        }

        @Override
        public int hashCode() {
            return Objects.hash(transcriptionEngine, speechModel, language, transcriptionStatusCallback, conversationConfigurationId, participantDefaults);
        }

        @Override
        @lombok.Generated
        public String toString() {
            return "Transcription.VoiceV3TranscriptionResolvedConfiguration(transcriptionEngine=" + getTranscriptionEngine() + ", speechModel=" + getSpeechModel() + ", language=" + getLanguage() + ", transcriptionStatusCallback=" + getTranscriptionStatusCallback() + ", conversationConfigurationId=" + getConversationConfigurationId() + ", participantDefaults=" + getParticipantDefaults() + ")";
        }

        @lombok.Generated
        public String getTranscriptionEngine() {
            return this.transcriptionEngine;
        }

        @lombok.Generated
        public String getSpeechModel() {
            return this.speechModel;
        }

        @lombok.Generated
        public String getLanguage() {
            return this.language;
        }

        @lombok.Generated
        public VoiceV3TranscriptionTranscriptionStatusCallback getTranscriptionStatusCallback() {
            return this.transcriptionStatusCallback;
        }

        @lombok.Generated
        public String getConversationConfigurationId() {
            return this.conversationConfigurationId;
        }

        @lombok.Generated
        public List<VoiceV3TranscriptionResolvedConfigurationParticipantDefaults> getParticipantDefaults() {
            return this.participantDefaults;
        }

        @JsonPOJOBuilder(withPrefix = "")
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class Builder {
            @JsonProperty("transcriptionEngine")
            private String transcriptionEngine;
            @JsonProperty("speechModel")
            private String speechModel;
            @JsonProperty("language")
            private String language;
            @JsonProperty("transcriptionStatusCallback")
            private VoiceV3TranscriptionTranscriptionStatusCallback transcriptionStatusCallback;
            @JsonProperty("conversationConfigurationId")
            private String conversationConfigurationId;
            @JsonProperty("participantDefaults")
            private List<VoiceV3TranscriptionResolvedConfigurationParticipantDefaults> participantDefaults;
    
            public Builder() {
            }
    
            @JsonInclude(JsonInclude.Include.NON_EMPTY)
            @JsonProperty("transcriptionEngine")
            /**
             * choose a specific transcription engine
             * @param transcriptionEngine choose a specific transcription engine
             * @return builder
             */
            public Builder transcriptionEngine(final String transcriptionEngine) {
                this.transcriptionEngine = transcriptionEngine;
                return this;
            }

            @JsonInclude(JsonInclude.Include.NON_EMPTY)
            @JsonProperty("speechModel")
            /**
             * choose a speech model for the transcription engine
             * @param speechModel choose a speech model for the transcription engine
             * @return builder
             */
            public Builder speechModel(final String speechModel) {
                this.speechModel = speechModel;
                return this;
            }

            @JsonInclude(JsonInclude.Include.NON_EMPTY)
            @JsonProperty("language")
            public Builder language(final String language) {
                this.language = language;
                return this;
            }

            @JsonInclude(JsonInclude.Include.NON_EMPTY)
            @JsonProperty("transcriptionStatusCallback")
            public Builder transcriptionStatusCallback(final VoiceV3TranscriptionTranscriptionStatusCallback transcriptionStatusCallback) {
                this.transcriptionStatusCallback = transcriptionStatusCallback;
                return this;
            }

            @JsonInclude(JsonInclude.Include.NON_EMPTY)
            @JsonProperty("conversationConfigurationId")
            public Builder conversationConfigurationId(final String conversationConfigurationId) {
                this.conversationConfigurationId = conversationConfigurationId;
                return this;
            }

            @JsonInclude(JsonInclude.Include.NON_EMPTY)
            @JsonProperty("participantDefaults")
            public Builder participantDefaults(final List<VoiceV3TranscriptionResolvedConfigurationParticipantDefaults> participantDefaults) {
                this.participantDefaults = participantDefaults;
                return this;
            }

            /**
             * Build a VoiceV3TranscriptionResolvedConfiguration object.
             *
             * @return the built object
             */
            public VoiceV3TranscriptionResolvedConfiguration build() {
                return new VoiceV3TranscriptionResolvedConfiguration(this);
            }
        }
    }

    @JsonDeserialize(builder = VoiceV3TranscriptionTranscriptionStatusCallback.Builder.class)
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public static class VoiceV3TranscriptionTranscriptionStatusCallback {
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @JsonProperty("url")
        private final URI url;
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @JsonProperty("method")
        private final Method method;
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @JsonProperty("events")
        private final List<Events> events;
    

        private VoiceV3TranscriptionTranscriptionStatusCallback(final Builder builder) {
            this.url = builder.url;
            this.method = builder.method;
            this.events = builder.events;
        }
    
        /**
         * Creates a builder for the VoiceV3TranscriptionTranscriptionStatusCallback
         * @return builder
         */
        public static Builder builder() {
            return new Builder();
        }

        /**
         * Converts a JSON String into a VoiceV3TranscriptionTranscriptionStatusCallback object using the provided
         * ObjectMapper.
         *
         * @param jsonString Raw JSON String
         * @param mapper Jackson ObjectMapper
         * @return VoiceV3TranscriptionTranscriptionStatusCallback object represented by the
         *                       provided JSON
         */
        public static VoiceV3TranscriptionTranscriptionStatusCallback fromJson(final String jsonString,
                                                                               final ObjectMapper mapper) throws IOException {
            return mapper.readValue(jsonString, VoiceV3TranscriptionTranscriptionStatusCallback.class);
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            VoiceV3TranscriptionTranscriptionStatusCallback other = (VoiceV3TranscriptionTranscriptionStatusCallback) o;
            return 
                Objects.equals(url, other.url) &&
                Objects.equals(method, other.method) &&
                Objects.equals(events, other.events);
        }

        @Override
        public int hashCode() {
            return Objects.hash(url, method, events);
        }

        @Override
        @lombok.Generated
        public String toString() {
            return "Transcription.VoiceV3TranscriptionTranscriptionStatusCallback(url=" + getUrl() + ", method=" + getMethod() + ", events=" + getEvents() + ")";
        }

        @lombok.Generated
        public URI getUrl() {
            return this.url;
        }

        @lombok.Generated
        public Method getMethod() {
            return this.method;
        }

        @lombok.Generated
        public List<Events> getEvents() {
            return this.events;
        }

        @JsonPOJOBuilder(withPrefix = "")
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class Builder {
            @JsonProperty("url")
            private URI url;
            @JsonProperty("method")
            private Method method;
            @JsonProperty("events")
            private List<Events> events;
    
            public Builder() {
            }
    
            @JsonInclude(JsonInclude.Include.NON_EMPTY)
            @JsonProperty("url")
            public Builder url(final URI url) {
                this.url = url;
                return this;
            }

            @JsonInclude(JsonInclude.Include.NON_EMPTY)
            @JsonProperty("method")
            public Builder method(final Method method) {
                this.method = method;
                return this;
            }

            @JsonInclude(JsonInclude.Include.NON_EMPTY)
            @JsonProperty("events")
            public Builder events(final List<Events> events) {
                this.events = events;
                return this;
            }

            /**
             * Build a VoiceV3TranscriptionTranscriptionStatusCallback object.
             *
             * @return the built object
             */
            public VoiceV3TranscriptionTranscriptionStatusCallback build() {
                return new VoiceV3TranscriptionTranscriptionStatusCallback(this);
            }
        }
    }

    @JsonDeserialize(builder = VoiceV3TranscriptionParticipant.Builder.class)
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public static class VoiceV3TranscriptionParticipant {
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @JsonProperty("type")
        private final Type type;
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @JsonProperty("address")
        private final String address;
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @JsonProperty("name")
        private final String name;
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @JsonProperty("audioChannelIndex")
        private final Integer audioChannelIndex;
    

        private VoiceV3TranscriptionParticipant(final Builder builder) {
            this.type = builder.type;
            this.address = builder.address;
            this.name = builder.name;
            this.audioChannelIndex = builder.audioChannelIndex;
        }
    
        /**
         * Creates a builder for the VoiceV3TranscriptionParticipant
         * @param audioChannelIndex audio channel index
         * @return builder
         */
        public static Builder builder(final Integer audioChannelIndex) {
            return new Builder(audioChannelIndex);
        }

        /**
         * Converts a JSON String into a VoiceV3TranscriptionParticipant object using the provided
         * ObjectMapper.
         *
         * @param jsonString Raw JSON String
         * @param mapper Jackson ObjectMapper
         * @return VoiceV3TranscriptionParticipant object represented by the
         *                       provided JSON
         */
        public static VoiceV3TranscriptionParticipant fromJson(final String jsonString,
                                                               final ObjectMapper mapper) throws IOException {
            return mapper.readValue(jsonString, VoiceV3TranscriptionParticipant.class);
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            VoiceV3TranscriptionParticipant other = (VoiceV3TranscriptionParticipant) o;
            return 
                Objects.equals(type, other.type) &&
                Objects.equals(address, other.address) &&
                Objects.equals(name, other.name) &&
                Objects.equals(audioChannelIndex, other.audioChannelIndex);
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, address, name, audioChannelIndex);
        }

        @Override
        @lombok.Generated
        public String toString() {
            return "Transcription.VoiceV3TranscriptionParticipant(type=" + getType() + ", address=" + getAddress() + ", name=" + getName() + ", audioChannelIndex=" + getAudioChannelIndex() + ")";
        }

        @lombok.Generated
        public Type getType() {
            return this.type;
        }

        @lombok.Generated
        public String getAddress() {
            return this.address;
        }

        @lombok.Generated
        public String getName() {
            return this.name;
        }

        @lombok.Generated
        public Integer getAudioChannelIndex() {
            return this.audioChannelIndex;
        }

        @JsonPOJOBuilder(withPrefix = "")
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class Builder {
            @JsonProperty("type")
            private Type type;
            @JsonProperty("address")
            private String address;
            @JsonProperty("name")
            private String name;
            @JsonProperty("audioChannelIndex")
            private Integer audioChannelIndex;
    
            @JsonCreator
            public Builder(
                @JsonProperty("audioChannelIndex")
                final Integer audioChannelIndex
            ) {
                this.audioChannelIndex = audioChannelIndex;
            }
    
            @JsonInclude(JsonInclude.Include.NON_EMPTY)
            @JsonProperty("type")
            /**
             * role or type of the participant
             * @param type role or type of the participant
             * @return builder
             */
            public Builder type(final Type type) {
                this.type = type;
                return this;
            }

            @JsonInclude(JsonInclude.Include.NON_EMPTY)
            @JsonProperty("address")
            public Builder address(final String address) {
                this.address = address;
                return this;
            }

            @JsonInclude(JsonInclude.Include.NON_EMPTY)
            @JsonProperty("name")
            /**
             * optional name of the participant
             * @param name optional name of the participant
             * @return builder
             */
            public Builder name(final String name) {
                this.name = name;
                return this;
            }

            /**
             * Build a VoiceV3TranscriptionParticipant object.
             *
             * @return the built object
             */
            public VoiceV3TranscriptionParticipant build() {
                return new VoiceV3TranscriptionParticipant(this);
            }
        }
    }


    public enum Method {
        POST("POST");

        private final String value;

        private Method(final String value) {
            this.value = value;
        }

        @Override
        @JsonValue
        public String toString() {
            return this.value;
        }

        @JsonCreator
        public static Method forValue(final String value) {
            return Promoter.enumFromString(value, Method.values());
        }
    }

    public enum Events {
        COMPLETED("COMPLETED");

        private final String value;

        private Events(final String value) {
            this.value = value;
        }

        @Override
        @JsonValue
        public String toString() {
            return this.value;
        }

        @JsonCreator
        public static Events forValue(final String value) {
            return Promoter.enumFromString(value, Events.values());
        }
    }

    public enum Type {
        CUSTOMER("CUSTOMER"),

        HUMAN_AGENT("HUMAN_AGENT"),

        AI_AGENT("AI_AGENT");

        private final String value;

        private Type(final String value) {
            this.value = value;
        }

        @Override
        @JsonValue
        public String toString() {
            return this.value;
        }

        @JsonCreator
        public static Type forValue(final String value) {
            return Promoter.enumFromString(value, Type.values());
        }
    }

    public enum InputSource {
        SOURCE_ID("SOURCE_ID"),

        MEDIA_URL("MEDIA_URL");

        private final String value;

        private InputSource(final String value) {
            this.value = value;
        }

        @Override
        @JsonValue
        public String toString() {
            return this.value;
        }

        @JsonCreator
        public static InputSource forValue(final String value) {
            return Promoter.enumFromString(value, InputSource.values());
        }
    }

    public enum Status {
        PENDING("PENDING"),

        RUNNING("RUNNING"),

        COMPLETED("COMPLETED"),

        FAILED("FAILED");

        private final String value;

        private Status(final String value) {
            this.value = value;
        }

        @Override
        @JsonValue
        public String toString() {
            return this.value;
        }

        @JsonCreator
        public static Status forValue(final String value) {
            return Promoter.enumFromString(value, Status.values());
        }
    }

    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FetchTranscriptionResponse extends Resource {
        private final String operationId;

        private final Status status;

        private final URI statusUrl;

        private final VoiceV3TranscriptionTranscription transcription;

        @JsonCreator
        private FetchTranscriptionResponse(@JsonProperty("operationId")
                                           final String operationId, @JsonProperty("status")
                                           final Status status, @JsonProperty("statusUrl")
                                           final URI statusUrl, @JsonProperty("transcription")
                                           final VoiceV3TranscriptionTranscription transcription) { 
    
            this.operationId = operationId;
            this.status = status;
            this.statusUrl = statusUrl;
            this.transcription = transcription;
        }

        public static FetchTranscriptionResponse fromJson(final InputStream json, 
                                                          final ObjectMapper objectMapper) {
            // Convert all checked exceptions to Runtime
            try {
                return objectMapper.readValue(json, FetchTranscriptionResponse.class);
            } catch (final JsonMappingException | JsonParseException e) {
                throw new ApiException(e.getMessage(), e);
            } catch (final IOException e) {
                throw new ApiConnectionException(e.getMessage(), e);
            }
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            FetchTranscriptionResponse other = (FetchTranscriptionResponse) o;
            return Objects.equals(operationId,
                        other.operationId) && 
                   Objects.equals(status,
                        other.status) && 
                   Objects.equals(statusUrl,
                        other.statusUrl) && 
                   Objects.equals(transcription,
                        other.transcription);
        }

        @Override
        public int hashCode() {
            return Objects.hash(operationId,
                                status,
                                statusUrl,
                                transcription);
        }
    }

    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PatchTranscriptionResponse extends Resource {

        @JsonCreator
        private PatchTranscriptionResponse() { 
    
        }

        public static PatchTranscriptionResponse fromJson(final InputStream json, 
                                                          final ObjectMapper objectMapper) {
            // Convert all checked exceptions to Runtime
            try {
                return objectMapper.readValue(json, PatchTranscriptionResponse.class);
            } catch (final JsonMappingException | JsonParseException e) {
                throw new ApiException(e.getMessage(), e);
            } catch (final IOException e) {
                throw new ApiConnectionException(e.getMessage(), e);
            }
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            PatchTranscriptionResponse other = (PatchTranscriptionResponse) o;
            return true;
        }

        @Override
        public int hashCode() {
            return Objects.hash();
        }
    }

    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ListTranscriptionResponse extends Resource {
        private final String accountId;

        private final ZonedDateTime audioStartedAt;

        private final String conversationId;

        private final ZonedDateTime createdAt;

        private final Integer duration;

        private final String id;

        private final Map<String, String> links;

        private final URI mediaUrl;

        private final List<VoiceV3TranscriptionParticipant> participants;

        private final VoiceV3TranscriptionResolvedConfiguration resolvedConfiguration;

        private final String sourceId;

        private final Status status;

        private final String transcriptionConfigurationId;

        private final ZonedDateTime updatedAt;

        private final URI url;

        @JsonCreator
        private ListTranscriptionResponse(@JsonProperty("accountId")
                                          final String accountId, @JsonProperty("audioStartedAt")
                                          final ZonedDateTime audioStartedAt, @JsonProperty("conversationId")
                                          final String conversationId, @JsonProperty("createdAt")
                                          final ZonedDateTime createdAt, @JsonProperty("duration")
                                          final Integer duration, @JsonProperty("id")
                                          final String id, @JsonProperty("links")
                                          final Map<String, String> links, @JsonProperty("mediaUrl")
                                          final URI mediaUrl, @JsonProperty("participants")
                                          final List<VoiceV3TranscriptionParticipant> participants, @JsonProperty("resolvedConfiguration")
                                          final VoiceV3TranscriptionResolvedConfiguration resolvedConfiguration, @JsonProperty("sourceId")
                                          final String sourceId, @JsonProperty("status")
                                          final Status status, @JsonProperty("transcriptionConfigurationId")
                                          final String transcriptionConfigurationId, @JsonProperty("updatedAt")
                                          final ZonedDateTime updatedAt, @JsonProperty("url")
                                          final URI url) { 
    
            this.accountId = accountId;
            this.audioStartedAt = audioStartedAt;
            this.conversationId = conversationId;
            this.createdAt = createdAt;
            this.duration = duration;
            this.id = id;
            this.links = links;
            this.mediaUrl = mediaUrl;
            this.participants = participants;
            this.resolvedConfiguration = resolvedConfiguration;
            this.sourceId = sourceId;
            this.status = status;
            this.transcriptionConfigurationId = transcriptionConfigurationId;
            this.updatedAt = updatedAt;
            this.url = url;
        }

        public static ListTranscriptionResponse fromJson(final InputStream json, 
                                                         final ObjectMapper objectMapper) {
            // Convert all checked exceptions to Runtime
            try {
                return objectMapper.readValue(json, ListTranscriptionResponse.class);
            } catch (final JsonMappingException | JsonParseException e) {
                throw new ApiException(e.getMessage(), e);
            } catch (final IOException e) {
                throw new ApiConnectionException(e.getMessage(), e);
            }
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            ListTranscriptionResponse other = (ListTranscriptionResponse) o;
            return Objects.equals(accountId,
                        other.accountId) && 
                   Objects.equals(audioStartedAt,
                        other.audioStartedAt) && 
                   Objects.equals(conversationId,
                        other.conversationId) && 
                   Objects.equals(createdAt,
                        other.createdAt) && 
                   Objects.equals(duration,
                        other.duration) && 
                   Objects.equals(id,
                        other.id) && 
                   Objects.equals(links,
                        other.links) && 
                   Objects.equals(mediaUrl,
                        other.mediaUrl) && 
                   Objects.equals(participants,
                        other.participants) && 
                   Objects.equals(resolvedConfiguration,
                        other.resolvedConfiguration) && 
                   Objects.equals(sourceId,
                        other.sourceId) && 
                   Objects.equals(status,
                        other.status) && 
                   Objects.equals(transcriptionConfigurationId,
                        other.transcriptionConfigurationId) && 
                   Objects.equals(updatedAt,
                        other.updatedAt) && 
                   Objects.equals(url,
                        other.url);
        }

        @Override
        public int hashCode() {
            return Objects.hash(accountId,
                                audioStartedAt,
                                conversationId,
                                createdAt,
                                duration,
                                id,
                                links,
                                mediaUrl,
                                participants,
                                resolvedConfiguration,
                                sourceId,
                                status,
                                transcriptionConfigurationId,
                                updatedAt,
                                url);
        }
    }

    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DeleteTranscriptionResponse extends Resource {

        @JsonCreator
        private DeleteTranscriptionResponse() { 
    
        }

        public static DeleteTranscriptionResponse fromJson(final InputStream json, 
                                                           final ObjectMapper objectMapper) {
            // Convert all checked exceptions to Runtime
            try {
                return objectMapper.readValue(json, DeleteTranscriptionResponse.class);
            } catch (final JsonMappingException | JsonParseException e) {
                throw new ApiException(e.getMessage(), e);
            } catch (final IOException e) {
                throw new ApiConnectionException(e.getMessage(), e);
            }
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            DeleteTranscriptionResponse other = (DeleteTranscriptionResponse) o;
            return true;
        }

        @Override
        public int hashCode() {
            return Objects.hash();
        }
    }

    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class UpdateTranscriptionResponse extends Resource {

        @JsonCreator
        private UpdateTranscriptionResponse() { 
    
        }

        public static UpdateTranscriptionResponse fromJson(final InputStream json, 
                                                           final ObjectMapper objectMapper) {
            // Convert all checked exceptions to Runtime
            try {
                return objectMapper.readValue(json, UpdateTranscriptionResponse.class);
            } catch (final JsonMappingException | JsonParseException e) {
                throw new ApiException(e.getMessage(), e);
            } catch (final IOException e) {
                throw new ApiConnectionException(e.getMessage(), e);
            }
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            UpdateTranscriptionResponse other = (UpdateTranscriptionResponse) o;
            return true;
        }

        @Override
        public int hashCode() {
            return Objects.hash();
        }
    }

    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CreateTranscriptionResponse extends Resource {
        private final Status status;

        private final URI statusUrl;

        private final VoiceV3TranscriptionTranscription transcription;

        @JsonCreator
        private CreateTranscriptionResponse(@JsonProperty("status")
                                            final Status status, @JsonProperty("statusUrl")
                                            final URI statusUrl, @JsonProperty("transcription")
                                            final VoiceV3TranscriptionTranscription transcription) { 
    
            this.status = status;
            this.statusUrl = statusUrl;
            this.transcription = transcription;
        }

        public static CreateTranscriptionResponse fromJson(final InputStream json, 
                                                           final ObjectMapper objectMapper) {
            // Convert all checked exceptions to Runtime
            try {
                return objectMapper.readValue(json, CreateTranscriptionResponse.class);
            } catch (final JsonMappingException | JsonParseException e) {
                throw new ApiException(e.getMessage(), e);
            } catch (final IOException e) {
                throw new ApiConnectionException(e.getMessage(), e);
            }
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            CreateTranscriptionResponse other = (CreateTranscriptionResponse) o;
            return Objects.equals(status,
                        other.status) && 
                   Objects.equals(statusUrl,
                        other.statusUrl) && 
                   Objects.equals(transcription,
                        other.transcription);
        }

        @Override
        public int hashCode() {
            return Objects.hash(status,
                                statusUrl,
                                transcription);
        }
    }

}
