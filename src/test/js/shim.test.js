// Runs src/main/assets/shim.js as a page would, with a fake UMTApp that records the bridge calls.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const vm = require('node:vm');

const shim = fs.readFileSync(path.join(__dirname, '../../main/assets/shim.js'), 'utf8');

function page(id) {
  const calls = [];
  const UMTApp = {};
  for (const m of ['saveStart', 'saveChunk', 'saveEnd', 'saveFail']) {
    UMTApp[m] = (...a) => { calls.push([m, ...a]); return m === 'saveStart' ? id : undefined; };
  }
  const ctx = vm.createContext({ UMTApp, fetch, btoa });
  ctx.window = ctx;
  vm.runInContext(shim, ctx);
  vm.runInContext(shim, ctx); // the second injection keeps the first definition
  return { ctx, calls };
}

test('a data: URL arrives whole and in order', async () => {
  const bytes = Buffer.alloc(100000);
  for (let i = 0; i < bytes.length; i++) bytes[i] = (i * 7) % 256;
  const { ctx, calls } = page('id1');
  await ctx.__umtSave('data:application/pdf;base64,' + bytes.toString('base64'), '');
  assert.deepStrictEqual(calls[0], ['saveStart', '', 'application/pdf']);
  const chunks = calls.filter(c => c[0] === 'saveChunk');
  assert.ok(chunks.length > 1);
  assert.ok(chunks.every(c => c[1] === 'id1'));
  const got = Buffer.concat(chunks.map(c => Buffer.from(c[2], 'base64')));
  assert.ok(got.equals(bytes));
  assert.deepStrictEqual(calls[calls.length - 1], ['saveEnd', 'id1']);
});

test('an empty id sends nothing more', async () => {
  const { ctx, calls } = page('');
  await ctx.__umtSave('data:text/plain,hello', 'a.txt');
  assert.deepStrictEqual(calls, [['saveStart', 'a.txt', 'text/plain']]);
});
