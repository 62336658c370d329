-- SM database tables read by the DataMgrs, with only the columns they use.
-- Plain SQL for PostgreSQL; scripts/postgres.sh applies it to a new database.

-- Users; a soft-deleted user keeps its row with isdeleted = true.
CREATE TABLE csuser (
    id        bigint PRIMARY KEY,
    isdeleted boolean NOT NULL DEFAULT false
);

-- A user's comm profile set.
CREATE TABLE cscommprofileset (
    id       bigint PRIMARY KEY,
    csuserid bigint NOT NULL
);

-- The comm profiles of a set, one row per profile of any type ('SIP', ...).
CREATE TABLE cscommprofile (
    id                 bigint PRIMARY KEY,
    cscommprofilesetid bigint NOT NULL,
    commprofiletype    varchar(32) NOT NULL
);

-- The SIP side of a SIP comm profile; id is the cscommprofile's.
CREATE TABLE asmcommprofile (
    id                      bigint PRIMARY KEY,
    usercommunity_id        bigint,
    survivability_server_id bigint
);

-- A user community assigned to an instance.
CREATE TABLE asmusercommunityassign (
    id                  bigint PRIMARY KEY,
    asmusercommunity_id bigint NOT NULL,
    asminstance_id      bigint NOT NULL
);

-- The instances; which one a process is comes from ASM_INSTANCE_ID.
CREATE TABLE asminstance (
    id           bigint PRIMARY KEY,
    sipentity_id bigint NOT NULL,
    isbranch     boolean NOT NULL DEFAULT false
);

-- Each instance's info record: the software version it runs, such as '8.1.2-SP1'
-- (null while not known).
CREATE TABLE sminfo (
    asminstance_id bigint PRIMARY KEY,
    swversion      varchar(64)
);
