// Stand-ins for the app's servers, for its tests and its start (README, "Stand-ins").
//  - A CouchDB: express-pouchdb over an in-memory PouchDB, in its minimumForPouchDB mode. It takes
//    the uploads ("upload") and ACRA's crash reports ("crashreports"), and serves the firmware
//    releases ("firmware2") through the view that FirmwareDatabase reads. Releases are published
//    to it like to any CouchDB: PUT /firmware2/<id> with the .sev as an inline attachment.
//  - The licence server's stand-in: the real one belongs to the app's maker and cannot be had, so
//    this one refuses every request at once with 403 and no authentication challenge.
// Usage: node servers.js [couchdbPort] [licencePort]; 0 or nothing picks free ports. Both listen on
// 127.0.0.1. Once ready it prints one JSON line with the two ports.
'use strict';
const http = require('http');
const express = require('express');
const PouchDB = require('pouchdb-core')
    .plugin(require('pouchdb-adapter-memory'))
    .plugin(require('pouchdb-adapter-http'))
    .plugin(require('pouchdb-mapreduce'))
    .plugin(require('pouchdb-replication'))
    .defaults({adapter: 'memory'});

const releaseView = {
    _id: '_design/updates',
    views: {'updates-view': {map: 'function (doc) { emit(doc._id, doc); }'}}
};

async function listen(app, port) {
    return new Promise((resolve) => {
        const server = http.createServer(app).listen(port, '127.0.0.1', () => resolve(server.address().port));
    });
}

function request(port, method, path, body) {
    return new Promise((resolve, reject) => {
        const req = http.request({host: '127.0.0.1', port, method, path, headers: {'Content-Type': 'application/json'}}, (res) => {
            res.resume();
            res.on('end', () => (res.statusCode < 400 ? resolve() : reject(new Error(method + ' ' + path + ': ' + res.statusCode))));
        });
        req.on('error', reject);
        req.end(body ? JSON.stringify(body) : undefined);
    });
}

async function main() {
    const couch = express();
    couch.use('/', require('express-pouchdb')(PouchDB, {mode: 'minimumForPouchDB', inMemoryConfig: true}));

    const licence = (req, res) => {
        req.resume();
        res.writeHead(403, {'Content-Type': 'application/json'});
        res.end('{"Success":false,"Message":"refused"}');
    };

    const couchdbPort = await listen(couch, Number(process.argv[2] || 0));
    for (const name of ['upload', 'crashreports', 'firmware2']) {
        await request(couchdbPort, 'PUT', '/' + name);
    }
    await request(couchdbPort, 'PUT', '/firmware2/' + releaseView._id, releaseView);
    const licencePort = await listen(licence, Number(process.argv[3] || 0));
    console.log(JSON.stringify({couchdb: couchdbPort, licence: licencePort}));
}

main().catch((e) => {
    console.error(e);
    process.exit(1);
});
