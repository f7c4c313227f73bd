-- Schema of the RADIUS server. Ids are signed BIGINT (a negative id marks a deleted row where the
-- code says so), -1 means "none", times are BIGINT epoch milliseconds and the IP addresses of the
-- call and CDR tables are BIGINT (see IPConvert). Loading this file drops and recreates the tables.

DROP TABLE IF EXISTS vbRadiusConfiguration, vbSharedSecret, vbSequencer, vbClient, vbClientBalance,
  vbClientDetails, vbCallerID, vbCallingID, vbClientMultiRatePlan, vbGtway, vbClientGtwayType,
  vbNonProxyIp, vbPinBatch, vbGatewayPinBatch, vbAccessNumberPinBatch, vbPartitionManagement,
  vbCallRate, vbSlot, vbRatePlan, vbDestination, vbDestinationRatePlan, vbRoute, vbRouteLCR,
  vbRouteQuality, vbRoutePercentage, vbRouteTimeSlot, vbStopFailOverCodes, vbPortabilityRoute,
  vbRoutingTranslation, vbRouteCallerID, vbPrefixBasedRoute, vbPin, vbDIDCallingCard,
  vbDIDCallingCardAllowedIP, vbDIDRate, vbDID, vbDIDClient, vbDIDOutgoing, vbDIDOutgoingClient,
  vbPackage, vbPackageHistory, vbClientPackageNumbers, vbMinPackAllowedDestination, vbPackageGroup,
  vbVendorDetails, vbChangedUserInfo, vbSpeedDialInfo, vbFNFDetails, vbForward, vbVmUser,
  vbRunningCall, vbSuccessfulMediaIP, vbStartAnswerRequest, vbStopAnswerRequest,
  vbStopOriginateRequest, vbSuccessfulCDR, vbResellerCDR, vbFailedCDR, vbAuthFailedCDR;

CREATE TABLE vbRadiusConfiguration (
  configurationID BIGINT NOT NULL PRIMARY KEY,
  configurationValue VARCHAR(255) NULL
);

CREATE TABLE vbSharedSecret (
  id BIGINT NOT NULL PRIMARY KEY,
  ip VARCHAR(45) NOT NULL,
  sharedSecret VARCHAR(128) NOT NULL,
  NASTypeID INT NOT NULL,
  nasPort INT NOT NULL DEFAULT 0,
  UNIQUE (ip, nasPort)
);

-- One row per table: its last change (which the caches reload from) and the last id handed out.
CREATE TABLE vbSequencer (
  table_name VARCHAR(64) NOT NULL PRIMARY KEY,
  table_LastModificationTime BIGINT NOT NULL DEFAULT 0,
  table_LastID BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE vbClient (
  clAccountID BIGINT NOT NULL PRIMARY KEY,
  clIsDeleted TINYINT(1) NOT NULL DEFAULT 0,
  clCustomerID VARCHAR(64),
  clCustomerType INT NOT NULL,
  clParentAccountID BIGINT NOT NULL DEFAULT -1,
  clRatePlanID BIGINT NOT NULL DEFAULT -1,
  clBillingPassword VARCHAR(128) NOT NULL DEFAULT '',
  clStatus INT NOT NULL DEFAULT 1,
  clMaxCalls INT NOT NULL DEFAULT -1,
  clTerRatePlan BIGINT NOT NULL DEFAULT -1,
  clIVRCurrencyAndLanguage INT NOT NULL DEFAULT 0,
  clVideoStatus INT NOT NULL DEFAULT 0,
  clAuthenticationType BIGINT NOT NULL DEFAULT 0,
  clDisableChildIVR TINYINT(1) NOT NULL DEFAULT 0,
  clTopUpRatePlan INT NOT NULL DEFAULT 0,
  clProxyMedia INT NOT NULL DEFAULT 1,
  clANIAsCallBackCallerID INT NOT NULL DEFAULT 1,
  clResPartitionID BIGINT NOT NULL DEFAULT -1,
  clMTRatePlanID BIGINT NOT NULL DEFAULT -1,
  clResellerType INT NOT NULL DEFAULT 0,
  clMinAndBalanceIVR INT NOT NULL DEFAULT 0,
  clLastModificationTime BIGINT NOT NULL DEFAULT 0,
  INDEX (clLastModificationTime)
);

CREATE TABLE vbClientBalance (
  cbAccountID BIGINT NOT NULL PRIMARY KEY,
  cbCreditLimit DOUBLE NOT NULL DEFAULT 0,
  cbBalance DOUBLE NOT NULL DEFAULT 0,
  cbPackageBalance DOUBLE NOT NULL DEFAULT 0,
  cbBilledDurationAfterLastRecharge INT NOT NULL DEFAULT 0,
  cbThresholdAmount DOUBLE NOT NULL DEFAULT 0,
  cbLastModificationTime BIGINT NOT NULL DEFAULT 0,
  INDEX (cbLastModificationTime)
);

CREATE TABLE vbClientDetails (
  cdClientAccountID BIGINT NOT NULL PRIMARY KEY,
  cdPaymentType INT NOT NULL DEFAULT 0
);

CREATE TABLE vbCallerID (
  ciCallerIDID BIGINT NOT NULL PRIMARY KEY,
  ciAccountID BIGINT NOT NULL,
  ciCallerIDCode VARCHAR(64) NOT NULL,
  ciIsDeleted TINYINT(1) NOT NULL DEFAULT 0,
  ciLastModificationTime BIGINT NOT NULL DEFAULT 0,
  INDEX (ciCallerIDCode), INDEX (ciLastModificationTime)
);

CREATE TABLE vbCallingID (
  ciCallingIDID BIGINT NOT NULL PRIMARY KEY,
  ciAccountID BIGINT NOT NULL,
  ciCallingIDCode VARCHAR(64) NOT NULL,
  ciIsDeleted TINYINT(1) NOT NULL DEFAULT 0,
  ciCallingIDType INT NOT NULL,
  ciLastModificationTime BIGINT NOT NULL DEFAULT 0,
  INDEX (ciLastModificationTime)
);

CREATE TABLE vbClientMultiRatePlan (
  cmrpID BIGINT NOT NULL PRIMARY KEY,
  cmrpRatePlanID BIGINT NOT NULL,
  cmrpAccountID BIGINT NOT NULL,
  cmrpMatchingString VARCHAR(64) NOT NULL,
  cmrpIsDeleted TINYINT(1) NOT NULL DEFAULT 0,
  cmrpLastModificationTime BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE vbGtway (
  gtGatewayID BIGINT NOT NULL PRIMARY KEY,
  gtIsDeleted TINYINT(1) NOT NULL DEFAULT 0,
  gtIPAddress VARCHAR(45) NOT NULL,
  gtType INT NOT NULL,
  gtAccountID BIGINT NOT NULL DEFAULT -1,
  gtUserName VARCHAR(64),
  gtUserPassword VARCHAR(128),
  gtPort INT NOT NULL DEFAULT 0,
  gtLastModificationTime BIGINT NOT NULL DEFAULT 0,
  INDEX (gtLastModificationTime)
);

CREATE TABLE vbClientGtwayType (
  cgtID BIGINT NOT NULL PRIMARY KEY,
  cgtGatewayID BIGINT NOT NULL,
  cgtAccountID BIGINT NOT NULL,
  cgtType SMALLINT NOT NULL
);

CREATE TABLE vbNonProxyIp (
  IP VARCHAR(45) NOT NULL PRIMARY KEY
);

CREATE TABLE vbPinBatch (
  pbID BIGINT NOT NULL PRIMARY KEY,
  pbActivationTime BIGINT NOT NULL DEFAULT 0,
  pbType BIGINT NOT NULL DEFAULT 0,
  pbAllowMultiCall INT NOT NULL DEFAULT 0,
  pbIsDeleted TINYINT(1) NOT NULL DEFAULT 0,
  pbAllowedSrcIPs VARCHAR(1024) NULL,
  pbLastModificationTime BIGINT NOT NULL DEFAULT 0
);

-- gpbGatewayID is a vbSharedSecret id.
CREATE TABLE vbGatewayPinBatch (
  gpbPinBatchID BIGINT NOT NULL,
  gpbGatewayID BIGINT NOT NULL,
  PRIMARY KEY (gpbPinBatchID, gpbGatewayID)
);

CREATE TABLE vbAccessNumberPinBatch (
  anpbPinBatchID BIGINT NOT NULL,
  anpbAccessNumberID BIGINT NOT NULL,
  PRIMARY KEY (anpbPinBatchID, anpbAccessNumberID)
);

CREATE TABLE vbPartitionManagement (
  pmID BIGINT NOT NULL PRIMARY KEY,
  pmSipServerName VARCHAR(255),
  pmIsDeleted TINYINT(1) NOT NULL DEFAULT 0,
  pmisPTypeReseller TINYINT NOT NULL DEFAULT 0,
  pmLastModificationTime BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE vbCallRate (
  crCallRateID BIGINT NOT NULL PRIMARY KEY,
  crConnectionCharges DOUBLE NOT NULL DEFAULT 0,
  crFirstInterval INT NOT NULL DEFAULT 0,
  crIncrementInterval INT NOT NULL DEFAULT 0,
  crFlatRate DOUBLE NOT NULL DEFAULT 0,
  crGracePeriod INT NOT NULL DEFAULT 0,
  crFailedCallDuration INT NOT NULL DEFAULT 0,
  crIsSlotted INT NOT NULL DEFAULT 2,
  crTaxPercentage DOUBLE NOT NULL DEFAULT 0,
  crLastModificationTime BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE vbSlot (
  slID BIGINT NOT NULL PRIMARY KEY,
  slCallRateID BIGINT NOT NULL,
  slDay INT NOT NULL,
  slFromHH INT NOT NULL,
  slFromMM INT NOT NULL,
  slToHH INT NOT NULL,
  slToMM INT NOT NULL,
  slRate DOUBLE NOT NULL,
  slFirstInterval INT NOT NULL,
  slIncrementInterval INT NOT NULL,
  slIsDeleted TINYINT(1) NOT NULL DEFAULT 0,
  INDEX (slCallRateID)
);

CREATE TABLE vbRatePlan (
  rpID BIGINT NOT NULL PRIMARY KEY,
  rpTaxPercentage DOUBLE NOT NULL DEFAULT 0,
  rpIsDeleted TINYINT(1) NOT NULL DEFAULT 0,
  rpLastModificationTime BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE vbDestination (
  dtDestID BIGINT NOT NULL PRIMARY KEY,
  dtDestCode VARCHAR(32) NOT NULL,
  dtIsDeleted TINYINT(1) NOT NULL DEFAULT 0,
  dtDestName VARCHAR(255),
  dtLastModificationTime BIGINT NOT NULL DEFAULT 0
);

-- drpDestRateStatus: 2 blocked, 3 expired (set by ExpiredRateMarkerThread).
CREATE TABLE vbDestinationRatePlan (
  drpID BIGINT NOT NULL PRIMARY KEY,
  drpDtDestID BIGINT NOT NULL,
  drpRPID BIGINT NOT NULL,
  drpCallRateID BIGINT NOT NULL,
  drpDestRateStatus INT NOT NULL DEFAULT 1,
  drpEffectiveDate BIGINT NOT NULL,
  drpIsDeleted TINYINT(1) NOT NULL DEFAULT 0,
  drpLastModificationTime BIGINT NOT NULL DEFAULT 0,
  INDEX (drpRPID, drpEffectiveDate), INDEX (drpLastModificationTime)
);

CREATE TABLE vbRoute (
  rtID BIGINT NOT NULL PRIMARY KEY,
  rtclAccountID BIGINT NOT NULL,
  rtSwitchID INT NOT NULL,
  rtDestID BIGINT NOT NULL,
  rtRoutingPriority INT NOT NULL,
  rtRouteCapacity INT NOT NULL DEFAULT 0,
  rtTerminatingGWID BIGINT NOT NULL,
  rtRouteProtocol INT NOT NULL,
  rtRoutePrefix VARCHAR(32) NULL,
  rtStripDigits INT NOT NULL DEFAULT 0,
  rtStatus INT NOT NULL,
  rtIsDeleted TINYINT(1) NOT NULL DEFAULT 0,
  rtIsTimeBased INT NOT NULL DEFAULT 0,
  rtStopRetry INT NOT NULL DEFAULT 0,
  rtTranslationStatus INT NOT NULL DEFAULT 2,
  rtGatewayType INT NOT NULL DEFAULT 1,
  lcrEnabled TINYINT(1) NOT NULL DEFAULT 0,
  llrEnabled TINYINT(1) NOT NULL DEFAULT 0,
  rtRouteType SMALLINT NOT NULL DEFAULT 0,
  rtIsProxyEnabled INT NOT NULL DEFAULT 1,
  rtTranslations VARCHAR(1024) NULL,
  rtOrgPrefixes VARCHAR(1024) NULL,
  rtLastModificationTime BIGINT NOT NULL DEFAULT 0,
  INDEX (rtclAccountID, rtSwitchID, rtDestID, rtRoutingPriority)
);

CREATE TABLE vbRouteLCR (
  rlDestID BIGINT NOT NULL PRIMARY KEY,
  rlACD SMALLINT NOT NULL,
  rlASR SMALLINT NOT NULL,
  rlActionType SMALLINT NOT NULL
);

CREATE TABLE vbRouteQuality (
  rqDestID BIGINT NOT NULL PRIMARY KEY,
  rqACD INT NOT NULL,
  rqASR INT NOT NULL
);

CREATE TABLE vbRoutePercentage (
  rpcRouteID BIGINT NOT NULL PRIMARY KEY,
  rpcPercentage INT NOT NULL
);

CREATE TABLE vbRouteTimeSlot (
  rtsID BIGINT NOT NULL PRIMARY KEY,
  rtsRouteID BIGINT NOT NULL,
  rtsDay INT NOT NULL,
  rtsFromHH INT NOT NULL,
  rtsFromMM INT NOT NULL,
  rtsToHH INT NOT NULL,
  rtsToMM INT NOT NULL,
  INDEX (rtsRouteID)
);

CREATE TABLE vbStopFailOverCodes (
  sfcCode INT NOT NULL PRIMARY KEY
);

CREATE TABLE vbPortabilityRoute (
  prRouteID BIGINT NOT NULL PRIMARY KEY,
  prRouteStatus INT NOT NULL DEFAULT 0
);

CREATE TABLE vbRoutingTranslation (
  rtID BIGINT NOT NULL PRIMARY KEY,
  rtClientID BIGINT NOT NULL,
  rtIncommingPrefix VARCHAR(32) NOT NULL,
  rtReplacementPrefix VARCHAR(32) NULL
);

-- rcID is the route id.
CREATE TABLE vbRouteCallerID (
  rcID BIGINT NOT NULL PRIMARY KEY,
  rcMinCallerIdLength INT NOT NULL DEFAULT 0,
  rcCallerIdStartPrefix VARCHAR(32) NULL,
  rcIncomingCallerIDStartPrefixes VARCHAR(1024) NULL,
  rcMaxCallerIdLength INT NOT NULL DEFAULT 0
);

CREATE TABLE vbPrefixBasedRoute (
  pbID BIGINT NOT NULL PRIMARY KEY,
  pbRouteID BIGINT NOT NULL,
  pbRouteOrgPrefix VARCHAR(32) NOT NULL,
  INDEX (pbRouteID)
);

CREATE TABLE vbPin (
  pinID BIGINT NOT NULL PRIMARY KEY,
  pinAccountID BIGINT NOT NULL UNIQUE,
  pinNO VARCHAR(64) NOT NULL UNIQUE,
  pinSerialNo VARCHAR(64),
  pinIsDeleted TINYINT(1) NOT NULL DEFAULT 0,
  pinExpirationTime BIGINT NOT NULL DEFAULT 0,
  pinFirstUseTime BIGINT NOT NULL DEFAULT 0,
  pinBatchID BIGINT NOT NULL DEFAULT -1,
  pinActivationTime BIGINT NOT NULL DEFAULT 0,
  pinLastRegistrationTime BIGINT NOT NULL DEFAULT 0,
  pinLastRegSwitchID INT NOT NULL DEFAULT 0,
  onlineStatus VARCHAR(64) NULL,
  note VARCHAR(255) NULL,
  pinLastModificationTime BIGINT NOT NULL DEFAULT 0,
  pinLastLocation VARCHAR(255) NULL,
  INDEX (pinLastModificationTime)
);

CREATE TABLE vbDIDCallingCard (
  dccID BIGINT NOT NULL PRIMARY KEY,
  dccNumber VARCHAR(64) NOT NULL UNIQUE,
  dccMinutesIVR TINYINT(1) NOT NULL DEFAULT 0,
  dccBalanceIVR TINYINT(1) NOT NULL DEFAULT 0,
  dccDIDBuyingID BIGINT NOT NULL DEFAULT -1,
  dccANIAutoRegister TINYINT(1) NOT NULL DEFAULT 0,
  dccPINAndDestIVR TINYINT(1) NOT NULL DEFAULT 0,
  dccDIDType INT NOT NULL DEFAULT 0,
  dccDIDSellingID BIGINT NOT NULL DEFAULT -1,
  dccDIDWelcomeFileName VARCHAR(255) NULL,
  dccCallBackFirstLegRatePlan BIGINT NOT NULL DEFAULT -1,
  dccDIDLanguage TINYINT NOT NULL DEFAULT 0,
  dccAddedBy BIGINT NOT NULL DEFAULT -1,
  dccResellerAccountID BIGINT NOT NULL DEFAULT -1
);

CREATE TABLE vbDIDCallingCardAllowedIP (
  dccaNumberID BIGINT NOT NULL,
  dccaIP VARCHAR(45) NOT NULL,
  PRIMARY KEY (dccaNumberID, dccaIP)
);

CREATE TABLE vbDIDRate (
  drID BIGINT NOT NULL PRIMARY KEY,
  drType INT NOT NULL,
  drCost DOUBLE NOT NULL DEFAULT 0,
  drLastModificationTime BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE vbDID (
  DIDID BIGINT NOT NULL PRIMARY KEY,
  didNO VARCHAR(64) NOT NULL
);

CREATE TABLE vbDIDClient (
  dcDIDID BIGINT NOT NULL PRIMARY KEY,
  dcAccountID BIGINT NOT NULL
);

CREATE TABLE vbDIDOutgoing (
  ogID BIGINT NOT NULL PRIMARY KEY,
  ogNO VARCHAR(64) NOT NULL,
  ogType INT NOT NULL DEFAULT 0,
  ogBuyingRateID BIGINT NOT NULL DEFAULT -1,
  ogIsDeleted TINYINT(1) NOT NULL DEFAULT 0,
  ogAddedBy BIGINT NOT NULL DEFAULT -1,
  ogIsAssigned INT NOT NULL DEFAULT 0,
  ogLastModificationTime BIGINT NOT NULL DEFAULT 0
);

-- ogcStatus 1 is enabled.
CREATE TABLE vbDIDOutgoingClient (
  ogcID BIGINT NOT NULL PRIMARY KEY,
  ogcDIDID BIGINT NOT NULL,
  ogcAccountID BIGINT NOT NULL,
  ogcAssignedNumber VARCHAR(64) NULL,
  ogcStatus INT NOT NULL,
  ogcRateID BIGINT NOT NULL DEFAULT -1,
  ogcIsDeleted TINYINT(1) NOT NULL DEFAULT 0,
  ogcLastModificationTime BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE vbPackage (
  pkgID BIGINT NOT NULL PRIMARY KEY,
  pkgValue DOUBLE NOT NULL DEFAULT 0,
  pkgRegAmount DOUBLE NOT NULL DEFAULT 0,
  pkgPeriod INT NOT NULL DEFAULT 0,
  pkgStartDate BIGINT NOT NULL DEFAULT 0,
  pkgEndDate BIGINT NOT NULL DEFAULT 0,
  pkgStatus INT NOT NULL DEFAULT 0,
  pkgIsDeleted TINYINT(1) NOT NULL DEFAULT 0,
  pkgRatePlanID BIGINT NOT NULL DEFAULT -1,
  pkgActivationShortCode INT NOT NULL DEFAULT 0,
  pkgGroupID BIGINT NOT NULL DEFAULT -1,
  pkgNumberOfAllowedPhoneNumber INT NOT NULL DEFAULT 0,
  pkgType INT NOT NULL DEFAULT 0,
  pkgName VARCHAR(255),
  pkgMin INT NOT NULL DEFAULT 0,
  pkgRoutingPrefix VARCHAR(32) NULL,
  pkgLastModificationTime BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE vbPackageHistory (
  pkgHistoryID BIGINT NOT NULL PRIMARY KEY,
  pkgID BIGINT NOT NULL,
  pkgClientID BIGINT NOT NULL,
  pkgActivationTime BIGINT NOT NULL,
  pkgDeActivationTime BIGINT NOT NULL,
  pkgUnusedBalance DOUBLE NOT NULL DEFAULT 0,
  pkgLastModificationTime BIGINT NOT NULL DEFAULT 0,
  pkgAutoRenew INT NOT NULL DEFAULT 0,
  pkgCurrentStatus INT NOT NULL DEFAULT 0,
  pkgUnusedSeconds INT NOT NULL DEFAULT 0,
  INDEX (pkgDeActivationTime)
);

CREATE TABLE vbClientPackageNumbers (
  cpnID BIGINT NOT NULL PRIMARY KEY,
  cpnPkgHistoryID BIGINT NOT NULL,
  cpnPhoneNumber VARCHAR(64) NOT NULL,
  cpnLastModificationTime BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE vbMinPackAllowedDestination (
  mpaID BIGINT NOT NULL PRIMARY KEY,
  mpaPackageID BIGINT NOT NULL,
  mpaDestID BIGINT NOT NULL,
  mpaLastModificationTime BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE vbPackageGroup (
  pgID BIGINT NOT NULL PRIMARY KEY,
  pgVendorID BIGINT NOT NULL,
  pgLastModificationTime BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE vbVendorDetails (
  vendorID BIGINT NOT NULL PRIMARY KEY,
  vendorClientID BIGINT NOT NULL,
  vendorLastModificationTime BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE vbChangedUserInfo (
  cuiID BIGINT NOT NULL PRIMARY KEY,
  cuiClientAccountID BIGINT NOT NULL,
  cuiUsername VARCHAR(64),
  cuiPassword VARCHAR(128),
  cuiVendorID BIGINT NOT NULL,
  cuiLastModificationTime BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE vbSpeedDialInfo (
  sdAccountID BIGINT NOT NULL,
  sdNumber VARCHAR(16) NOT NULL,
  sdPhoneNumber VARCHAR(64) NOT NULL,
  PRIMARY KEY (sdAccountID, sdNumber)
);

CREATE TABLE vbFNFDetails (
  fnfID BIGINT NOT NULL PRIMARY KEY,
  fnfNumber VARCHAR(64) NOT NULL,
  fnfIsDeleted TINYINT(1) NOT NULL DEFAULT 0,
  fnfAccountID BIGINT NOT NULL,
  fnfModificationTime BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE vbForward (
  frAccountID BIGINT NOT NULL PRIMARY KEY,
  frNumber VARCHAR(64) NOT NULL,
  frStatus INT NOT NULL DEFAULT 0
);

CREATE TABLE vbVmUser (
  vuID BIGINT NOT NULL PRIMARY KEY,
  vuAccountID BIGINT NOT NULL UNIQUE,
  vuStatus INT NOT NULL DEFAULT 0,
  vuPassword VARCHAR(64),
  vuAutoDeleteOldMail TINYINT(1) NOT NULL DEFAULT 0,
  vuWhenToForwardToVoiceMail INT NOT NULL DEFAULT 0,
  vuLastModificationTime BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE vbRunningCall (
  ID BIGINT NOT NULL PRIMARY KEY,
  orgIPAddress BIGINT NULL,
  nasIPAddress BIGINT NULL,
  terIPAddress BIGINT NULL,
  userName VARCHAR(64) NULL,
  callingStationID VARCHAR(64) NULL,
  orgClientAccountID BIGINT NULL,
  terClientAccountID BIGINT NULL,
  incomingCallingID VARCHAR(32) NULL,
  outgoingCallingID VARCHAR(32) NULL,
  calledStationID VARCHAR(64) NULL,
  setupTime BIGINT NULL,
  connectTime BIGINT NULL,
  acctUpdateTime BIGINT NULL,
  orgDestCode VARCHAR(32) NULL,
  orgRateID BIGINT NULL,
  terDestCode VARCHAR(32) NULL,
  terRateID BIGINT NULL,
  orgCodec VARCHAR(64) NULL,
  terCodec VARCHAR(64) NULL,
  acctSessionId VARCHAR(255) NULL,
  routeID BIGINT NULL,
  INDEX (acctSessionId), INDEX (orgClientAccountID), INDEX (calledStationID),
  INDEX (terIPAddress, nasIPAddress), INDEX (acctUpdateTime)
);

CREATE TABLE vbSuccessfulMediaIP (
  smID BIGINT NOT NULL PRIMARY KEY,
  acctSessionID VARCHAR(255),
  smMediaIP VARCHAR(64),
  INDEX (acctSessionID)
);

CREATE TABLE vbStartAnswerRequest (
  requestID BIGINT NOT NULL PRIMARY KEY,
  orgIPAddress BIGINT,
  nasIPAddress BIGINT,
  userName VARCHAR(64),
  callingStationID VARCHAR(64),
  calledStationIDIn VARCHAR(64),
  calledStationIDOut VARCHAR(64),
  sessionID VARCHAR(255),
  setupTime BIGINT,
  INDEX (sessionID), INDEX (setupTime)
);

CREATE TABLE vbStopAnswerRequest (
  requestID BIGINT NOT NULL PRIMARY KEY,
  orgIPAddress BIGINT,
  nasIPAddress BIGINT,
  userName VARCHAR(64),
  callingStationID VARCHAR(64),
  calledStationIDIn VARCHAR(64),
  calledStationIDOut VARCHAR(64),
  accessNumber VARCHAR(64) NULL,
  setupTime BIGINT,
  connectTime BIGINT,
  disconnectTime BIGINT,
  sessionTime BIGINT,
  sessionID VARCHAR(255),
  orgCodec VARCHAR(64) NULL,
  terCodec VARCHAR(64) NULL,
  disconnectCauseCode INT,
  delayTime BIGINT,
  INDEX (connectTime), INDEX (disconnectTime)
);

CREATE TABLE vbStopOriginateRequest (
  requestID BIGINT NOT NULL PRIMARY KEY,
  nasIPAddress BIGINT,
  terIPAddress BIGINT,
  userName VARCHAR(64),
  callingStationID VARCHAR(64),
  calledStationIDIn VARCHAR(64),
  calledStationIDOut VARCHAR(64),
  accessNumber VARCHAR(64) NULL,
  setupTime BIGINT,
  connectTime BIGINT,
  disconnectTime BIGINT,
  sessionTime BIGINT,
  sessionID VARCHAR(255),
  orgCodec VARCHAR(64) NULL,
  terCodec VARCHAR(64) NULL,
  disconnectCauseCode INT,
  delayTime BIGINT,
  INDEX (nasIPAddress, sessionID), INDEX (connectTime)
);

-- CDR base tables: each 30-day period gets its own copy (create table <base>_<n> like <base>).
CREATE TABLE vbSuccessfulCDR (
  cdrID BIGINT NOT NULL PRIMARY KEY,
  orgIPAddress BIGINT, nasIPAddress BIGINT, terIPAddress BIGINT,
  userName VARCHAR(50), callingStationID VARCHAR(50),
  orgClientAccountID BIGINT, terClientAccountID BIGINT,
  incomingCallingID VARCHAR(15), outgoingCallingID VARCHAR(15),
  calledStationID VARCHAR(50), accessNumber VARCHAR(50),
  setupTime BIGINT, connectTime BIGINT, disconnectTime BIGINT, sessionTime INT,
  orgDestCode VARCHAR(20), orgRateID BIGINT, orgBilledDuration INT, orgBilledAmount DECIMAL(20,4),
  terDestCode VARCHAR(20), terRateID BIGINT, terBilledDuration INT, terBilledAmount DECIMAL(20,4),
  orgCodec VARCHAR(50), terCodec VARCHAR(50), disconnectCauseCode SMALLINT, delayTime INT,
  uniqueStr VARCHAR(200) UNIQUE,
  orgPort SMALLINT UNSIGNED, terPort SMALLINT UNSIGNED,
  packageID BIGINT DEFAULT -1, acctSessionID VARCHAR(200), callType TINYINT DEFAULT 0,
  originalSrcIP BIGINT, overheadBillDuration INT, overheadBillAmount DOUBLE, seltaRaDetails VARCHAR(500),
  INDEX (nasIPAddress), INDEX (userName), INDEX (orgClientAccountID), INDEX (terClientAccountID),
  INDEX (calledStationID), INDEX (disconnectTime), INDEX (terDestCode), INDEX (orgDestCode)
);

CREATE TABLE vbResellerCDR (
  ResellerCDRID BIGINT NOT NULL PRIMARY KEY,
  CDRID BIGINT NOT NULL,
  resellerAccountID BIGINT, childAccountID BIGINT,
  h323_connect_time BIGINT, h323_disconnect_time BIGINT,
  destCode VARCHAR(50), orgBilledDuration INT, orgBilledAmount DECIMAL(20,4), orgRateID BIGINT,
  overheadBillDuration INT, overheadBillAmount DOUBLE, seltaRaDetails VARCHAR(200),
  INDEX (resellerAccountID), INDEX (h323_disconnect_time), INDEX (destCode), INDEX (CDRID)
);

CREATE TABLE vbFailedCDR (
  cdrID BIGINT NOT NULL PRIMARY KEY,
  orgIPAddress BIGINT, nasIPAddress BIGINT, terIPAddress BIGINT,
  userName VARCHAR(50), callingStationID VARCHAR(50),
  orgClientAccountID BIGINT, terClientAccountID BIGINT,
  incomingCallingID VARCHAR(15), outgoingCallingID VARCHAR(15),
  calledStationID VARCHAR(50), accessNumber VARCHAR(50),
  setupTime BIGINT, disconnectTime BIGINT, orgDestCode VARCHAR(20), terDestCode VARCHAR(20),
  orgCodec VARCHAR(50), terCodec VARCHAR(50), disconnectCauseCode INT, uniqueStr VARCHAR(200) UNIQUE,
  orgPort INT, terPort INT, acctSessionID VARCHAR(200), callType TINYINT DEFAULT 0,
  originalSrcIP BIGINT, originalSrcPort INT,
  INDEX (nasIPAddress), INDEX (orgClientAccountID), INDEX (terClientAccountID),
  INDEX (calledStationID), INDEX (disconnectTime), INDEX (terDestCode), INDEX (orgDestCode)
);

CREATE TABLE vbAuthFailedCDR LIKE vbFailedCDR;

-- 1 authentication port, 2 accounting port, 3 routing port, 5 running-call purge interval (s),
-- 15 max talk time (s), 19 total call limit, 20 debug packet log (0/1).
INSERT INTO vbRadiusConfiguration (configurationID, configurationValue) VALUES
  (1, '1812'), (2, '1813'), (3, '1814'), (5, '120'), (15, '7200'), (19, '1000'), (20, '0');

INSERT INTO vbSequencer (table_name) VALUES
  ('vbClient'), ('vbClientBalance'), ('vbPackageHistory'), ('vbClientPackageNumbers'), ('vbCallerID'),
  ('vbCallingID'), ('vbClientMultiRatePlan'), ('vbMinPackAllowedDestination'), ('vbPackageGroup'),
  ('vbPackage'), ('vbVendorDetails'), ('vbChangedUserInfo'), ('vbSpeedDialInfo'), ('vbGtway'),
  ('vbClientGtwayType'), ('vbNonProxyIp'), ('vbSlot'), ('vbCallRate'), ('vbFNFDetails'),
  ('vbDestination'), ('vbRoute'), ('vbRouteLCR'), ('vbPrefixBasedRoute'), ('vbRouteQuality'),
  ('vbRouteTimeSlot'), ('vbStopFailOverCodes'), ('vbPortabilityRoute'), ('vbRoutingTranslation'),
  ('vbRoutePercentage'), ('vbRouteCallerID'), ('vbPin'), ('vbAccessNumberPinBatch'),
  ('vbGatewayPinBatch'), ('vbPinBatch'), ('vbDestinationRatePlan'), ('vbRatePlan'),
  ('vbDIDCallingCard'), ('vbDIDRate'), ('vbDID'), ('vbDIDOutgoingClient'), ('vbDIDOutgoing'),
  ('vbForward'), ('vbPartitionManagement'), ('vbVmUser');
