-- Schema of the disease expression database (edu.mitetix.compbio.disease.db.DiseaseDatabase).
-- Tables and columns are those named by the SQL of the disease.update and disease.db.query
-- classes. Load it into an existing database, e.g. mysql -u disease -pdisease disease < schema.sql.
-- It can be loaded again: existing tables and rows are kept.
-- No foreign keys: DiseaseDatabase deletes parent rows before their children, and stores -1 for
-- an unknown platform (Studies.PlatformID) and the data type (Profiles.DataTypeID).

CREATE TABLE IF NOT EXISTS Platforms (
  PlatformID  INT NOT NULL AUTO_INCREMENT,
  GPL         VARCHAR(64) NOT NULL,
  Description VARCHAR(255),
  PRIMARY KEY (PlatformID),
  KEY (GPL)
);

CREATE TABLE IF NOT EXISTS GeneAccessionTypes (
  TypeID INT NOT NULL AUTO_INCREMENT,
  Name   VARCHAR(255) NOT NULL,
  PRIMARY KEY (TypeID),
  KEY (Name)
);

CREATE TABLE IF NOT EXISTS GeneAccessions (
  AccessionID   INT NOT NULL AUTO_INCREMENT,
  Name          VARCHAR(255) NOT NULL,
  AccessionType INT NOT NULL,                  -- GeneAccessionTypes.TypeID
  PRIMARY KEY (AccessionID),
  KEY (Name, AccessionType)
);

-- A conversion from Accession1 to Accession2 (GeneAccessions.AccessionID).
CREATE TABLE IF NOT EXISTS AccessionConversions (
  Accession1 INT NOT NULL,
  Accession2 INT NOT NULL,
  PRIMARY KEY (Accession1, Accession2),
  KEY (Accession2)
);

-- The accession type of each platform's probe ids.
CREATE TABLE IF NOT EXISTS PlatformGeneAccessionTypeAssignments (
  AssociationID       INT NOT NULL AUTO_INCREMENT,
  PlatformID          INT NOT NULL,
  GeneAccessionTypeID INT NOT NULL,
  PRIMARY KEY (AssociationID),
  KEY (PlatformID)
);

CREATE TABLE IF NOT EXISTS Studies (
  StudyID    INT NOT NULL AUTO_INCREMENT,
  StudyName  VARCHAR(255) NOT NULL,
  Species    VARCHAR(32),                      -- NCBI taxonomy id, e.g. '9606'
  PlatformID INT NOT NULL,                     -- Platforms.PlatformID
  Filename   VARCHAR(1024),
  PMID       VARCHAR(32),
  PRIMARY KEY (StudyID),
  KEY (StudyName)
);

-- One profile per sample (condition column) of a study.
CREATE TABLE IF NOT EXISTS Profiles (
  ProfileID     INT NOT NULL AUTO_INCREMENT,
  Name          VARCHAR(255) NOT NULL,
  StudyID       INT NOT NULL,
  DataTypeID    INT NOT NULL,
  StudyInternal INT NOT NULL,                  -- column index in the study's data matrix
  PRIMARY KEY (ProfileID),
  KEY (StudyID, Name)
);

-- GEO subset types (!subset_type). Only read by the code, so filled here.
CREATE TABLE IF NOT EXISTS ProfileSubsetTypes (
  TypeID INT NOT NULL AUTO_INCREMENT,
  Name   VARCHAR(64) NOT NULL,
  PRIMARY KEY (TypeID),
  UNIQUE KEY (Name)
);

CREATE TABLE IF NOT EXISTS ProfileSubsets (
  SubsetID   INT NOT NULL AUTO_INCREMENT,
  StudyID    INT NOT NULL,
  SubsetName VARCHAR(255),                     -- GEO !subset_description
  TypeID     INT NOT NULL,                     -- ProfileSubsetTypes.TypeID
  PRIMARY KEY (SubsetID),
  KEY (StudyID)
);

CREATE TABLE IF NOT EXISTS ProfileSubsetAssignments (
  ProfileAssignmentID INT NOT NULL AUTO_INCREMENT,
  ProfileID INT NOT NULL,
  SubsetID  INT NOT NULL,
  PRIMARY KEY (ProfileAssignmentID),
  KEY (ProfileID),
  KEY (SubsetID)
);

-- One value per probe (GeneAccessions.AccessionID) and profile.
CREATE TABLE IF NOT EXISTS ProfileData (
  ProbeID   INT NOT NULL,
  ProfileID INT NOT NULL,
  Data      FLOAT NOT NULL,
  KEY (ProfileID, ProbeID)
);

INSERT IGNORE INTO ProfileSubsetTypes (Name) VALUES
  ('agent'), ('cell line'), ('cell type'), ('development stage'), ('disease state'),
  ('dose'), ('gender'), ('genotype/variation'), ('growth protocol'), ('individual'),
  ('infection'), ('isolate'), ('metabolism'), ('other'), ('protocol'), ('shock'),
  ('species'), ('specimen'), ('strain'), ('stress'), ('temperature'), ('time'), ('tissue');
