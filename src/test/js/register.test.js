'use strict';
const test = require('node:test');
const assert = require('node:assert');
const reg = require('../../main/assets/register.js');

test('the payload carries the schedule, today\'s state, the ranges and two day records', () => {
  const now = new Date(2026, 2, 1, 12, 0); // 1 March: yesterday is 28 February
  const data = reg.emptyData();
  data.students = [{ id: 'a', name: 'علی', phone: '1' }, { id: 'b', name: 'سارہ', phone: '2' }];
  data.slots[1].active = false;
  data.marks['2026-03-01'] = { 0: { a: 'p', b: 'a' }, 1: { a: 'l' } };
  data.dayHoliday['2026-03-01'] = [false, false, true];
  data.holidays = [{ start: '2026-02-20', end: '2026-02-28', slots: [0, 2] }];

  const p = reg.buildPayload(data, now);
  assert.deepStrictEqual(p.schedule, {
    active: [0, 2], start: ['07:00', '13:00', '17:00'], end: ['11:30', '17:00', '20:00'],
    names: ['صبح', 'دوپہر', 'شام'],
  });
  assert.deepStrictEqual(p.dayState, {
    date: '2026-03-01', marked: [true, false, false], holiday: [false, false, true],
  });
  assert.deepStrictEqual(p.holidays, data.holidays);
  const [today, yesterday] = p.widget.days;
  assert.deepStrictEqual(today, {
    date: '2026-03-01', holiday: false, slots: [
      { tot: 2, cp: 1, lv: 0, ab3: 1, u0: 0 },
      { tot: 2, cp: 0, lv: 1, ab3: 0, u0: 1 },
      { tot: 2, cp: 0, lv: 0, ab3: 0, u0: 2 }],
  });
  // The range covers both active slots yesterday; today only slot 2 is switched off.
  assert.strictEqual(yesterday.date, '2026-02-28');
  assert.strictEqual(yesterday.holiday, true);
});

test('the backup\'s pieces join back to the same data', () => {
  const data = reg.emptyData();
  for (let i = 0; i < 300; i++) data.students.push({ id: 's' + i, name: 'طالب علم ' + i, phone: '0300' + i });
  const pieces = reg.backupChunks(data);
  assert.ok(pieces.length > 1);
  pieces.slice(0, -1).forEach((p) => assert.strictEqual(p.length, reg.CHUNK));
  const text = Buffer.from(pieces.join(''), 'base64').toString('utf8');
  assert.deepStrictEqual(reg.parseBackup(text), data);
  assert.strictEqual(reg.parseBackup('{"students":[]}'), null);
  assert.strictEqual(reg.parseBackup('not json'), null);
});
