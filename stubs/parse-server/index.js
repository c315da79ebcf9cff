// Local Parse Server for the Tickets app: http://127.0.0.1:$PARSE_PORT/parse, files on disk, cloud/main.js,
// push stand-in (push.js). Started by backend.sh; see README.md.
const path = require('path');
process.chdir(__dirname); // the files adapter writes to ./files/$PARSE_DB
process.env.PARSE_SERVER_LOGS_FOLDER = 'null'; // log to stdout only (backend.sh writes it to server.log)
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const push = require('./push');

const port = Number(process.env.PARSE_PORT || 1337);
const db = process.env.PARSE_DB || 'tickets';
const serverURL = `http://127.0.0.1:${port}/parse`;

ParseServer.startApp({
  appId: 'YOUR_PARSE_APP_ID',
  masterKey: process.env.PARSE_MASTER_KEY || 'localMasterKey',
  databaseURI: process.env.PARSE_DB_URI || `postgres://parse:parse@127.0.0.1:5432/${db}`,
  serverURL,
  publicServerURL: serverURL,
  mountPath: '/parse',
  port,
  host: '127.0.0.1',
  cloud: path.join(__dirname, 'cloud', 'main.js'),
  filesAdapter: new FSFilesAdapter({ filesSubDirectory: db }),
  push: { adapter: push.adapter },
  allowClientClassCreation: true,
  enforcePrivateUsers: false,
}).then(() => console.log(`parse-server ready at ${serverURL}`), (e) => { console.error(e); process.exit(1); });
